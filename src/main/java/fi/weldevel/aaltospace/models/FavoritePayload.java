/*
 * Request body naming a favorite space by space_id and building_code, copied from a BaseFacility
 * through build, the only way to construct it.
 */
package fi.weldevel.aaltospace.models;

public class FavoritePayload {
    String space_id;
    String building_code;

    private FavoritePayload(String spaceId, String buildingCode) {
        space_id = spaceId;
        building_code = buildingCode;
    }

    public static FavoritePayload build(BaseFacility facility) {
        return new FavoritePayload(facility.getSpaceId(), facility.getBuildingCode());
    }
}
