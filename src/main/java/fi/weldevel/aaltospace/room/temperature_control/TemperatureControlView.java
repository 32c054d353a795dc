/*
 * Operations the presenter calls on its view: show or hide the rating, set the radios from integer
 * codes, and report failed or low-rated adjustments.
 */
package fi.weldevel.aaltospace.room.temperature_control;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import fi.weldevel.aaltospace.models.Facility;

public interface TemperatureControlView extends MvpView {
    void toggleRating(boolean showRating);
    void onLowRating(Facility facility);
    void setValues(int temperature, int vent);

    void onAdjustmentFailed();
}
