/*
 * Application entry point that initialises logging, Firebase, time zones, the dependency graph,
 * notification channels, fonts, Intercom and a positioning SDK when the process starts. It also
 * holds the app-wide ApplicationComponent and the current identity, reached through static
 * accessors.
 */
package fi.weldevel.aaltospace;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrelio.sdk.common.SdkConfig;
import com.fenrelio.sdk.common.FenrelioClient;

import fi.weldevel.aaltospace.di.components.ApplicationComponent;
import fi.weldevel.aaltospace.di.components.DaggerApplicationComponent;
import fi.weldevel.aaltospace.di.modules.ApplicationModule;
import fi.weldevel.aaltospace.di.modules.NetworkModule;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.IdentityWithDetails;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.intercom.android.sdk.Intercom;

import javax.inject.Inject;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

public class SpaceApplication extends Application {

	/**
	 * Set at the start of onCreate; the no-argument static accessors read it and throw a
	 * NullPointerException if called before that.
	 */
	private static SpaceApplication app;

	private ApplicationComponent applicationComponent;
	private IdentityWithDetails identity;

	@Inject
	FirebaseCrashlytics crashlytics;

	@Inject
	CalligraphyConfig calligraphyConfig;

	@Override
	public void onCreate() {
		super.onCreate();

		app = this;

		// The logging tree is planted first, so log calls during the rest of start-up already go
		// through it.
		Timber.plant(new CrashTree());
		FirebaseApp.initializeApp(this);

		JodaTimeAndroid.init(this);

		// The API base URL comes from a string resource; inject(this) below fills the @Inject
		// fields, and calligraphyConfig must be filled before the ViewPump interceptor uses it.
		applicationComponent = DaggerApplicationComponent
				.builder()
				.applicationModule(new ApplicationModule(this))
				.networkModule(new NetworkModule(getString(R.string.api_url)))
				.build();

		applicationComponent.inject(this);

		initNotificationChannels();

		ViewPump.init(ViewPump.builder()
				.addInterceptor(chain -> new CalligraphyInterceptor(calligraphyConfig).intercept(chain))
				.build());

		Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));

		// The SDK is set up with an API key from resources, fixed metadata and beacon endpoints,
		// and Bluetooth auto-recovery turned off; its start callback does nothing.
		SdkConfig sdkConfig = SdkConfig.fromDefault(this)
				.apiKey(getString(R.string.fenrelio_api_key))
				.metaDataUri(Uri.parse("https://meta2.eu.fenrelio.net/meta/v2/"))
				.positioningBeaconsUri(Uri.parse("https://beacons2.eu.fenrelio.net/"))
				.bluetoothAutoRecovery(false)
				.build();

		FenrelioClient
				.getInstance()
				.start(this,
						sdkConfig,
						() -> {
						});
	}

	/**
	 * Notification channels exist only from Android 8.0 (API 26), so older versions return early;
	 * "crisis" uses high importance and "reservation" uses default importance.
	 */
	private void initNotificationChannels() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		NotificationChannel crisis =
				new NotificationChannel("crisis", getString(R.string.crisis_notification), NotificationManager.IMPORTANCE_HIGH);

		NotificationChannel reservation =
				new NotificationChannel("reservation", getString(R.string.reservation_notifications), NotificationManager.IMPORTANCE_DEFAULT);

		notificationManager.createNotificationChannel(crisis);
		notificationManager.createNotificationChannel(reservation);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * Casts the application context, so it works only when the running application is a
	 * SpaceApplication.
	 */
	public static ApplicationComponent getAppComponent(Context context) {
		return ((SpaceApplication) context.getApplicationContext()).applicationComponent;
	}

	public static ApplicationComponent getAppComponent() {
		return ((SpaceApplication) app.getApplicationContext()).applicationComponent;
	}

	/**
	 * The identity lives only in this field, so it is lost when the process ends and has to be set
	 * again.
	 */
	public static void setCurrentIdentity(Context context, IdentityWithDetails identityWithDetails) {
		((SpaceApplication) context.getApplicationContext()).identity = identityWithDetails;
	}

	public static IdentityWithDetails getIdentity(Context context) {
		return ((SpaceApplication) context.getApplicationContext()).identity;
	}

	/** The chosen identity, or null while none is set. */
	public static Identity getIdentityIfSet(Context context) {
		IdentityWithDetails details = getIdentity(context);
		return details != null ? details.getIdentity() : null;
	}

	public static IdentityWithDetails getIdentity() {
		return ((SpaceApplication) app.getApplicationContext()).identity;
	}

	public static Context getContext() {
		return app.getApplicationContext();
	}

}
