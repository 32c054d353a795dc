/*
 * Carries a reservation request: building code and space id copied from a BaseFacility, with
 * duration, person count, an optional start time and two flags.
 */
package fi.weldevel.aaltospace.models;

import java.util.Date;

public class ReservationPayload {
    public String buildingCode;
    public String spaceId;
    public int duration;
    public int persons;
    public boolean synchronous = false;
    public boolean payable = false;

    public Date startTime;

    public ReservationPayload(BaseFacility facility, int duration, int persons, Date start) {
        // Chains to the flag constructor with synchronous and payable false, then sets startTime.
        this(facility, duration, persons, false, false);
        startTime = start;
    }

    /**
     * Leaves startTime null; the flag field initializers are overwritten by the arguments.
     */
    public ReservationPayload(BaseFacility facility, int duration, int persons, boolean synchronous, boolean payable) {
        this.buildingCode = facility.getBuildingCode();
        this.spaceId = facility.getSpaceId();
        this.duration = duration;
        this.persons = persons;
        this.synchronous = synchronous;
        this.payable = payable;
    }

    public ReservationPayload(BaseFacility facility, int duration, int persons, Date start, boolean synchronous, boolean payable) {
        this(facility, duration, persons, synchronous, payable);
        startTime = start;
    }

    @Override
    public String toString() {
        // Log text lists five fields; startTime and payable are not part of it.
        return "ReservationPayload[ "
                + "buildingCode: " + buildingCode
                + ", spaceId: " + spaceId
                + ", persons: " + persons
                + ", synchronous: " + synchronous
                + ", duration: " + duration + "]";
    }
}
