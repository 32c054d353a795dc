/*
 * Plain holder for one rating together with the building code, space id and phone number sent
 * alongside it. The constructor's phone argument fills phonenumber.
 */
package fi.weldevel.aaltospace.api;

/*
* contains rating and information needed to send AC status
 */
public class AirconRatingPayload {
    public int rating;
    public String building_code;
    public String space_id;
    public String phonenumber;

    public AirconRatingPayload(int rating, String building_code, String space_id, String phone) {
        this.rating = rating;
        this.building_code = building_code;
        this.space_id = space_id;
        this.phonenumber = phone;
    }
}
