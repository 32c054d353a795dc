/*
 * create returns a new TemperatureStatus, which has no fields, whatever JsonObject is passed.
 */
package fi.weldevel.aaltospace.models;

import com.google.gson.JsonObject;

public class TemperatureStatus {

    public static TemperatureStatus create(JsonObject from) {
        return new TemperatureStatus();
    }
}
