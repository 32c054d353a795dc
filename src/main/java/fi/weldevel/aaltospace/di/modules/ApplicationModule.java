/*
 * Supplies the app-wide objects of the dependency graph, each scoped @Singleton so that one
 * instance is shared per component. These include the application Context, default preferences, a
 * Room database, SDK handles such as Picasso, Crashlytics, Intercom and Firebase, and several
 * view-model factories. The bindings feed one another: the qualified Context yields the
 * preferences and the database, those two build SessionStore, and SessionStore then feeds
 * DataStore, HeaderProvider, DataProvider and the factories. IRealService and FavoritesProvider
 * are requested as parameters but are not bound in this module, so they must be bound elsewhere in
 * the same graph.
 */
package fi.weldevel.aaltospace.di.modules;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.HeaderProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.db.RoomReservationDatabase;
import fi.weldevel.aaltospace.favorites.FavoritesViewModelFactory;
import fi.weldevel.aaltospace.find_space.FindSpaceViewModelFactory;
import fi.weldevel.aaltospace.find_space.SearchResultsViewModelFactory;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.search.global.GlobalSearchViewModelFactory;
import fi.weldevel.aaltospace.utils.FeatureProvider;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SyncPrefs;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.intercom.android.sdk.Intercom;

import java.io.File;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
public class ApplicationModule {
    /**
     * Set at construction. Only providesContext and providesCacheDir read it directly; every other
     * method that needs a Context takes the qualified one as a parameter.
     */
    private final SpaceApplication application;

    public ApplicationModule(SpaceApplication app) {
        application = app;
    }

    @Provides
    @Singleton
    @Named("Application")
    Context providesContext() {
        return application.getApplicationContext();
    }

    @Provides
    @Singleton
    SharedPreferences providesSharedPreferences(@Named("Application") Context context) {
        // The same default preferences instance reaches both SessionStore and SyncPrefs.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Provides
    @Singleton
    DataStore providesDataStore(SessionStore store) {
        return new DataStore(store);
    }

    @Provides
    @Singleton
    HeaderProvider provideHeaders(SessionStore store) {
        return new HeaderProvider(store);
    }

    @Provides
    @Singleton
    DataProvider providesDataProvider(@Named("Application") Context context,
                                      IRealService service,
                                      SessionStore sessionStore,
                                      FavoritesProvider provider) {
        return new DataProvider(context, sessionStore, service, provider);
    }

    /**
     * SessionStore needs both the preferences and the database, so Dagger builds those first.
     * DataStore, HeaderProvider, DataProvider, PhoneNumberFactory and two of the view-model
     * factories then share this one store.
     */
    @Provides
    @Singleton
    SessionStore providesSessionStore(SharedPreferences preferences, RoomReservationDatabase db) {
        return new SessionStore(preferences, db);
    }

    @Provides
    @Singleton
    RoomReservationDatabase providesReservationDatabase(@Named("Application") Context context) {
        // allowMainThreadQueries stops Room from throwing when a query runs on the main thread.
        // fallbackToDestructiveMigration makes Room drop and recreate the tables when the schema
        // version changes without a matching migration, so stored rows are lost on such an
        // upgrade. Changing the file name "aalto-space-database" would leave existing data
        // unfound.
        return Room
                .databaseBuilder(
                        context,
                        RoomReservationDatabase.class,
                        "aalto-space-database")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
    }

    @Provides
    @Singleton
    Picasso providesPicasso() {
        // Picasso.get returns the library's shared global instance, so @Singleton here only keeps
        // the reference. The same holds for the getInstance and client calls below.
        return Picasso.get();
    }

    @Provides
    @Singleton
    FirebaseCrashlytics providesPlainCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    @Provides
    @Singleton
    NotificationManager providesNotificationManager(@Named("Application") Context context) {
        // getSystemService returns Object, so the cast is needed.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    @Singleton
    LocalBroadcastManager providesLocalBroadcastManager(@Named("Application") Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    @Provides
    @Singleton
    CalligraphyConfig providesCalligraphyconfig() {
        // The default font applies to text that sets no font of its own, and the path is looked up
        // in the app's assets.
        return new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Inter-Regular.ttf")
                .build();
    }

    @Provides
    @Singleton
    Intercom providesIntercom() {
        return Intercom.client();
    }

    @Provides
    @Singleton
    File providesCacheDir() {
        // This is the only unqualified File binding, so any injected File resolves to the app's
        // cache directory.
        return application.getCacheDir();
    }

    @Provides
    @Singleton
    PackageInfo providesPackageManager(@Named("Application") Context context) {
        // Flags 0 asks only for the basic package fields. If the system cannot find the package,
        // the method yields null instead of throwing.
        String packageName = context.getPackageName();
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Provides
    @Singleton
    SearchResultsViewModelFactory providesSearchResultsViewModelFactory(IRealService service,
                                                                        DataProvider provider,
                                                                        SessionStore sessionStore,
                                                                        FavoritesProvider favoritesProvider) {
        return new SearchResultsViewModelFactory(service, provider, sessionStore, favoritesProvider);
    }

    @Provides
    @Singleton
    FeatureProvider provideFeatureProvider(@Named("Application") Context context) {
        return new FeatureProvider(context);
    }

    @Provides
    @Singleton
    GlobalSearchViewModelFactory providesGlobalSearchViewModelFactory(IRealService service,
                                                                      DataProvider provider,
                                                                      FeatureProvider featureProvider,
                                                                      FavoritesProvider favoritesProvider) {
        return new GlobalSearchViewModelFactory(
                service,
                provider,
                featureProvider,
                favoritesProvider
        );
    }

    @Provides
    @Singleton
    FavoritesViewModelFactory providesFavoritesViewModelFactory(IRealService service,
                                                                DataProvider dataProvider,
                                                                FavoritesProvider favoritesProvider) {
        return new FavoritesViewModelFactory(service, dataProvider, favoritesProvider);
    }

    @Provides
    @Singleton
    FindSpaceViewModelFactory providesFindSpaceViewModelFactory(DataProvider dataProvider,
                                                                SessionStore sessionStore) {
        return new FindSpaceViewModelFactory(dataProvider, sessionStore);
    }

    @Provides @Singleton SyncPrefs providesSyncPrefs(final SharedPreferences prefs) {
        return new SyncPrefs(prefs);
    }

    @Provides @Singleton AuthUI providesAuthUI() {
        return AuthUI.getInstance();
    }

    @Provides @Singleton FirebaseAuth providesFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    @Provides @Singleton PhoneNumberFactory providesUserDetails(
            final SessionStore store,
            final FirebaseAuth firebaseAuth
    ) {
        return new PhoneNumberFactory(store, firebaseAuth);
    }
}
