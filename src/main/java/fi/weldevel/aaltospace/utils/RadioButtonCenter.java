/*
 * Radio button that hides the standard button graphic and instead draws a drawable, taken from its
 * styled attributes, centred horizontally in the view. The drawable is read once in the
 * constructor. onDraw then matches it to the view's current drawable state (checked, pressed and
 * so on) and places it vertically according to the view's gravity.
 */
package fi.weldevel.aaltospace.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

import fi.weldevel.aaltospace.R;

public class RadioButtonCenter extends AppCompatRadioButton {
    Drawable buttonDrawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonCenter, 0, 0);
        // Index 0 is the first attribute of the RadioButtonCenter styleable. When that attribute
        // is absent this is null and onDraw draws nothing extra.
        buttonDrawable = array.getDrawable(0);

        // A transparent button keeps the radio behaviour while hiding the stock graphic.
        setButtonDrawable(android.R.color.transparent);

        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(buttonDrawable != null){
            buttonDrawable.setState(getDrawableState());

            // Only BOTTOM and CENTER_VERTICAL move the drawable; top or any other gravity leaves y
            // at 0. For example, a view 100 high with a drawable 40 high centred gives y = 30.
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            final int buttonWidth = buttonDrawable.getIntrinsicWidth();
            int buttonLeft = (getWidth() - buttonWidth) / 2;

            buttonDrawable.setBounds(buttonLeft, y, buttonLeft+buttonWidth, y+height);
            buttonDrawable.draw(canvas);
        }
    }
}
