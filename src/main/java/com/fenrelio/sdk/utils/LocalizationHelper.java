/*
 * Holds one process-wide Translator that turns route instruction keys into display text. It starts
 * as a DefaultTranslator and can be replaced through setTranslator. DefaultTranslator resolves
 * known keys against the SDK string resources, using the Context passed on each call.
 */
package com.fenrelio.sdk.utils;

import android.content.Context;

import com.fenrelio.sdk.R;

public class LocalizationHelper {

    private LocalizationHelper() {}

    /**
     * Static and shared by every caller; setTranslator keeps it non-null.
     */
    private static Translator TRANSLATOR = new DefaultTranslator();

    public static Translator getTranslator() {
        return TRANSLATOR;
    }

    /**
     * Passing null restores a fresh DefaultTranslator rather than clearing the field, so
     * getTranslator never returns null.
     */
    public static void setTranslator(Translator translator) {
            if (translator != null)
                TRANSLATOR = translator;
            else
                TRANSLATOR = new DefaultTranslator();
    }

    // String key -> String value translator.
    public interface Translator {
        String translate(Context context, String stringId);
    }

    // Default string translator
    // Maps known keys to localized strings; other keys are returned as such.
    public static class DefaultTranslator implements Translator {
        @Override
        public String translate(Context context, String stringId) {
            // A null key returns null before the switch, which would otherwise throw on a null
            // String.
            if (stringId == null) return null;

            switch(stringId) {
                // continue, destination and waypoint all map to the same sp_continue text.
                case "continue":
                case "destination":
                case "waypoint":
                    // Each call resolves the string through the given context, so the text follows
                    // that context's locale configuration.
                    return context.getString(R.string.sp_continue);

                case "stairs":
                    return context.getString(R.string.stairs);

                case "elevator":
                    return context.getString(R.string.elevator);

                case "escalator":
                    return context.getString(R.string.escalator);

                case "turn_left":
                    return context.getString(R.string.sp_turn_left);

                case "turn_right":
                    return context.getString(R.string.sp_turn_right);

                case "turn_slight_left":
                    return context.getString(R.string.sp_turn_slight_left);

                case "turn_slight_right":
                    return context.getString(R.string.sp_turn_slight_right);

                case "turn_sharp_left":
                    return context.getString(R.string.sp_turn_sharp_left);

                case "turn_sharp_right":
                    return context.getString(R.string.sp_turn_sharp_right);

                case "enter":
                    return context.getString(R.string.sp_enter);

                case "go":
                    return context.getString(R.string.sp_go);

                case "go_upwards":
                    return context.getString(R.string.sp_go_up);

                case "go_downwards":
                    return context.getString(R.string.sp_go_down);

                default:
                    return stringId;
            }
        }
    }
}
