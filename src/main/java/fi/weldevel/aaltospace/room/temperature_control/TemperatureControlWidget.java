/*
 * Linear layout that serves as the view. It creates its own presenter for the facility, inflates
 * the radio groups and rating bar, and sends radio changes to the presenter as integer codes.
 * Values coming back through setValues are turned into radio ids while the listeners are detached,
 * so programmatic checks don't trigger a second request. Failures and low ratings go to a callback
 * the host sets.
 */
package fi.weldevel.aaltospace.room.temperature_control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.layout.MvpLinearLayout;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.models.Facility;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class TemperatureControlWidget extends MvpLinearLayout<TemperatureControlView, TemperatureControlPresenter> implements TemperatureControlView {
    /**
     * Remaining reservation minutes at or below which the presenter shows the rating bar instead
     * of the controls.
     */
    public static int SHOW_RATING_REMAINING_TIME = 10;

    private final static String TAG = TemperatureControlWidget.class.getName();

    public interface TemperatureAdjustmentCallback {
        void onRatedLow(Facility facility);

        void onAdjustmentFailed();
    }

    private final TemperatureControlPresenter presenter;

    @BindView(R.id.temperature_radio_group) RadioGroup temperatureRadioGroup;
    @BindView(R.id.ventilation_radio_group) RadioGroup ventilationRadioGroup;
    @BindView(R.id.rating_bar) MaterialRatingBar ratingBar;
    @BindView(R.id.rating_wrapper) View ratingWrapper;
    @BindView(R.id.controls_wrapper) View controlsWrapper;

    private TemperatureAdjustmentCallback callback;

    public TemperatureControlWidget(Context context, Facility facility) {
        super(context);

        // Building the presenter also registers its broadcast receivers; createPresenter returns
        // this same instance to the layout base class.
        presenter = new TemperatureControlPresenter(context, facility);

        init();
    }

    public void setCallback(TemperatureAdjustmentCallback callback) {
        this.callback = callback;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.temperature_control_widget_view, this);

        // Binding must follow inflation, because the bound ids only exist once the layout is
        // inflated into this view.
        ButterKnife.bind(this);

        enableRadioGroups(true);
        enableRatingBar();
    }

    @Override
    public void toggleRating(boolean showRating) {
        // The rating panel and the controls are exclusive: exactly one of them is visible.
        ratingWrapper.setVisibility(showRating ? View.VISIBLE : View.GONE);
        controlsWrapper.setVisibility(showRating ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLowRating(Facility facility) {
        callback.onRatedLow(facility);
    }

    private void enableRatingBar() {
        ratingBar.setOnRatingChangeListener((ratingBar, rating) -> presenter.ratingChanged(rating));
    }

    /**
     * Each listener sends a full pair: the changed group's new id plus the other group's currently
     * checked id.
     */
    private void enableRadioGroups(boolean enable) {
        if (enable) {
            temperatureRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                presenter.changeValues(getRadioValue(checkedId),
                        getRadioValue(ventilationRadioGroup.getCheckedRadioButtonId()));
            });

            ventilationRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                presenter.changeValues(getRadioValue(temperatureRadioGroup.getCheckedRadioButtonId()),
                        getRadioValue(checkedId));
            });
        } else {
            temperatureRadioGroup.setOnCheckedChangeListener(null);
            ventilationRadioGroup.setOnCheckedChangeListener(null);
        }
    }

    @Override
    public TemperatureControlPresenter createPresenter() {
        return presenter;
    }

    @Override
    public void setValues(int temperature, int ventilation) {
        // RadioGroup.check fires the change listener, so without detaching it a refresh after
        // confirmation or failure would send another request.
        enableRadioGroups(false);

        temperatureRadioGroup.check(findTemperatureButtonForValue(temperature));
        ventilationRadioGroup.check(findVentilationButtonForValue(ventilation));

        enableRadioGroups(true);
    }

    @Override
    public void onAdjustmentFailed() {
        if (callback != null)
            callback.onAdjustmentFailed();
    }

    /**
     * -2 and -1 show colder, 1 and 2 show warmer, anything else shows auto; selecting colder sends
     * -1, so a stored -2 comes back as -1 if resent.
     */
    private int findTemperatureButtonForValue(int temperature) {
        switch (temperature) {
            case -2:
            case -1:
                return R.id.radio_temp_colder;

            case 1:
            case 2:
                return R.id.radio_temp_warmer;

            case 0:
            default:
                return R.id.radio_temp_auto;
        }
    }

    /**
     * Only 1 selects boost; every other value falls back to auto.
     */
    private int findVentilationButtonForValue(int ventilationBoost) {
        switch (ventilationBoost) {
            case 1:
                return R.id.radio_vent_boost;
            case 0:
            default:
                return R.id.radio_vent_auto;
        }
    }

    /**
     * Reverse mapping from button id to code: colder -1, warmer 1, either auto 0, boost 1.
     */
    private int getRadioValue(int resId) {
        switch (resId) {
            case R.id.radio_temp_colder:
                return -1;
            case R.id.radio_temp_warmer:
                return 1;
            case R.id.radio_temp_auto:
            case R.id.radio_vent_auto:
                return 0;
            case R.id.radio_vent_boost:
                return 1;
            default:
                // Any other id, including no checked button, maps to 1
                return 1;
        }
    }
}
