/*
 * Maps availability strings such as "in_use" to the four constants, each paired with an int resId.
 * fromString scans every constant with case-sensitive equals, so "In_Use", an unknown string or
 * null all return null.
 */
package fi.weldevel.aaltospace.models;

import fi.weldevel.aaltospace.R;

public enum AvailabilityType {
    Free("free", R.string.free),
    InUse("in_use", R.string.in_use),
    Booked("booked", R.string.booked),
    Closed("closed", R.string.closed);

    private final String value;
    public final int resId;

    AvailabilityType(String value, int resId) {
        this.value = value;
        this.resId = resId;
    }

    public static AvailabilityType fromString(String text) {
        for (AvailabilityType type: AvailabilityType.values()) {
            if (type.value.equals(text)) {
                return type;
            }
        }

        return null;
    }
}
