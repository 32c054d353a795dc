/*
 * Builds a nested request body for a full-day reservation: reservation holds a facility part with
 * building code and space id, plus the date.
 */
package fi.weldevel.aaltospace.models;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class FullDayReservationPayload {
    public ResPayload reservation;

    public FullDayReservationPayload(BaseFacility facility, DateTime reservationDate) {
        reservation = new ResPayload(facility, reservationDate);
    }

    static class ResPayload {
        public FacilityPayload facility;
        public String date;

        public ResPayload(BaseFacility facility, DateTime reservationDate) {
            this.facility = new FacilityPayload(facility);
            // Only the calendar date survives, as four-digit year, month and day in the DateTime's
            // own zone; the time of day is dropped.
            date = reservationDate.toString("yyyy-MM-dd");
        }
    }

    static class FacilityPayload {
        public String buildingCode;
        public String spaceId;

        public FacilityPayload(BaseFacility facility) {
            buildingCode = facility.getBuildingCode();
            spaceId = facility.getSpaceId();
        }
    }
}
