// Stand-in for NumberPickerView (cn.carbswang.android:NumberPickerView, not served by any registry):
// a scrolling picker of displayed values over the range minValue..maxValue.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NumberPickerView extends NumberPicker {
    public NumberPickerView(Context context) {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
