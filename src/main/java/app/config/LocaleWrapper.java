package app.config;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import eu.quamera.pia.PiaInterfaceConfiguration;

/**
 * Gives the library's screens the language chosen in {@link PiaInterfaceConfiguration}.
 */
public final class LocaleWrapper {

    private LocaleWrapper() {
    }

    public static Context wrap(Context context) {
        Locale locale = PiaInterfaceConfiguration.getInstance().getPiaLanguage();
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
