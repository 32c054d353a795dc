/*
 * A settings row that puts together an icon, a title, a summary and a switch inflated from one
 * layout. Every constructor runs initView, which fills the icon and texts from styled attributes
 * when they are present, forwards switch changes to an optional listener, and sets the switch's
 * content description. setCheckedState drives the switch from code, which also reaches the
 * listener when the state actually changes.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fenrelio.sdk.R;

/**
 * A settings row with an icon, a title, a summary and a switch.
 */

public class SettingsItemView extends LinearLayout {

    private OnSwitchValueChangedListener switchListener;

    private ImageView iconView;

    private TextView titleView;
    private TextView summaryView;
    private SwitchCompat switchView;

    public SettingsItemView(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflated with no parent, and added as this layout's child at the end of initView.
        ViewGroup viewGroup = (ViewGroup) inflate(context, R.layout.sp_settings_item, null);

        iconView = viewGroup.findViewById(R.id.icon);

        titleView = viewGroup.findViewById(R.id.title);
        summaryView = viewGroup.findViewById(R.id.summary);
        switchView = viewGroup.findViewById(R.id.switch1);

        // Only the attribute set and the theme are read; the defStyleAttr and defStyleRes given to
        // the constructors are not passed here. The array has to be recycled once its values are
        // read.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsItemView, 0, 0);

        if (attributes.hasValue(R.styleable.SettingsItemView_icon)) {
            iconView.setImageDrawable(attributes.getDrawable(R.styleable.SettingsItemView_icon));
        }
        if (attributes.hasValue(R.styleable.SettingsItemView_title)) {
            titleView.setText(attributes.getString(R.styleable.SettingsItemView_title));
        }
        if (attributes.hasValue(R.styleable.SettingsItemView_summary)) {
            summaryView.setText(attributes.getString(R.styleable.SettingsItemView_summary));
        }
        attributes.recycle();

        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The listener field is read when the switch changes, so a listener set after
            // construction still takes effect; while it is null, changes are ignored.
            if (switchListener != null) switchListener.onValueChanged(SettingsItemView.this, isChecked);
        });

        // Built once from the texts set by the attributes, so it reads "title, summary".
        switchView.setContentDescription(titleView.getText() + ", " + summaryView.getText());

        addView(viewGroup);
    }

    /**
     * Changing the state this way fires the switch listener too, whenever the value actually
     * changes.
     */
    public void setCheckedState(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setOnSwitchValueChangedListener(OnSwitchValueChangedListener listener) {
        this.switchListener = listener;
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    public interface OnSwitchValueChangedListener {
        void onValueChanged(SettingsItemView view, boolean isChecked);
    }
}
