/*
 * Builds and holds the application's object graph. It turns an ApplicationModule and a
 * NetworkModule into cached providers, then fills the fields of activities, fragments, services,
 * receivers, presenters and view models on request. Builder.build checks that both modules are
 * set, and the constructor then wires every provider in initialize, where each one is assigned
 * before any later provider that takes it as input. Every application-level provider is wrapped in
 * DoubleCheck, so its object is built on the first get() and then reused by every injection target
 * and every nested component. The nested components are inner classes, so they read this
 * instance's provider fields directly and add their own presenters and adapters on top; some cache
 * these, while others call the module method again on each injection.
 */
package fi.weldevel.aaltospace.di.components;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.squareup.picasso.Picasso;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.DataProviderKotlin;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.MainActivity_MembersInjector;
import fi.weldevel.aaltospace.MainPresenter;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.SpaceApplication_MembersInjector;
import fi.weldevel.aaltospace.api.ApiService;
import fi.weldevel.aaltospace.api.AuthRequestInterceptor;
import fi.weldevel.aaltospace.api.HeaderProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.api.VersionHeaderRequestInterceptor;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.buildings.BuildingsComponent;
import fi.weldevel.aaltospace.buildings.BuildingsFragment;
import fi.weldevel.aaltospace.buildings.BuildingsFragment_MembersInjector;
import fi.weldevel.aaltospace.buildings.BuildingsModule;
import fi.weldevel.aaltospace.db.RoomReservationDatabase;
import fi.weldevel.aaltospace.di.modules.ApplicationModule;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvideFeatureProviderFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvideHeadersFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesAuthUIFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesCalligraphyconfigFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesContextFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesDataProviderFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesDataStoreFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesFavoritesViewModelFactoryFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesFirebaseAuthFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesIntercomFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesLocalBroadcastManagerFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesNotificationManagerFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesPackageManagerFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesPicassoFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesPlainCrashlyticsFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesReservationDatabaseFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesSessionStoreFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesSharedPreferencesFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesSyncPrefsFactory;
import fi.weldevel.aaltospace.di.modules.ApplicationModule_ProvidesUserDetailsFactory;
import fi.weldevel.aaltospace.di.modules.FloorsModule;
import fi.weldevel.aaltospace.di.modules.FloorsModule_ProvidesFloorsPresenterFactory;
import fi.weldevel.aaltospace.di.modules.LoginModule;
import fi.weldevel.aaltospace.di.modules.LoginModule_ProvidesAuthServiceFactory;
import fi.weldevel.aaltospace.di.modules.LoginModule_ProvidesOblenexServiceFactory;
import fi.weldevel.aaltospace.di.modules.LoginModule_ProvidesLoginPresenterFactory;
import fi.weldevel.aaltospace.di.modules.LoginModule_ProvidesLogoutFactory;
import fi.weldevel.aaltospace.di.modules.MainModule;
import fi.weldevel.aaltospace.di.modules.MainModule_ProvidesAuthServiceFactory;
import fi.weldevel.aaltospace.di.modules.MainModule_ProvidesOblenexServiceFactory;
import fi.weldevel.aaltospace.di.modules.MainModule_ProvidesDataProviderKotlinFactory;
import fi.weldevel.aaltospace.di.modules.MainModule_ProvidesMainPresenterFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideApiServiceFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideCacheInterceptorFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideFavoritesProviderFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideGsonFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideHeaderInterceptorFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideOkHttpClientFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideRealServiceFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideRetrofitFactory;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideVersionHeaderInterceptorFactory;
import fi.weldevel.aaltospace.facilities.FacilitiesComponent;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment_MembersInjector;
import fi.weldevel.aaltospace.facilities.FacilitiesModule;
import fi.weldevel.aaltospace.facilities.FacilitiesModule_ProvidesFacilitiesPresenterFactory;
import fi.weldevel.aaltospace.facilities.FacilitiesPresenter;
import fi.weldevel.aaltospace.favorites.FavoritesFragment;
import fi.weldevel.aaltospace.favorites.FavoritesFragment_MembersInjector;
import fi.weldevel.aaltospace.favorites.FavoritesViewModelFactory;
import fi.weldevel.aaltospace.feedback.GetHelpViewModel;
import fi.weldevel.aaltospace.feedback.GetHelpViewModel_MembersInjector;
import fi.weldevel.aaltospace.feedback.SendFeedbackViewModel;
import fi.weldevel.aaltospace.feedback.SendFeedbackViewModel_MembersInjector;
import fi.weldevel.aaltospace.find_space.FindSpaceFragment;
import fi.weldevel.aaltospace.find_space.FindSpaceFragment_MembersInjector;
import fi.weldevel.aaltospace.find_space.FindSpaceViewModelFactory;
import fi.weldevel.aaltospace.find_space.SearchResultsViewModelFactory;
import fi.weldevel.aaltospace.floors.FloorsComponent;
import fi.weldevel.aaltospace.floors.FloorsFragment;
import fi.weldevel.aaltospace.floors.FloorsFragment_MembersInjector;
import fi.weldevel.aaltospace.floors.FloorsPresenter;
import fi.weldevel.aaltospace.help.HelpFragment;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity_MembersInjector;
import fi.weldevel.aaltospace.login.B2CLoginActivity;
import fi.weldevel.aaltospace.login.B2CLoginActivity_MembersInjector;
import fi.weldevel.aaltospace.login.LoginActivity;
import fi.weldevel.aaltospace.login.LoginActivity_MembersInjector;
import fi.weldevel.aaltospace.login.LoginComponent;
import fi.weldevel.aaltospace.login.LoginPresenter;
import fi.weldevel.aaltospace.login.StudentLoginActivity;
import fi.weldevel.aaltospace.login.StudentLoginActivity_MembersInjector;
import fi.weldevel.aaltospace.map.MapComponent;
import fi.weldevel.aaltospace.map.MapModule;
import fi.weldevel.aaltospace.map.MapModule_ProvidesIconFactoryFactory;
import fi.weldevel.aaltospace.map.MapModule_ProvidesPresenterFactory;
import fi.weldevel.aaltospace.map.FenrelioMapFragment;
import fi.weldevel.aaltospace.map.FenrelioMapFragment_MembersInjector;
import fi.weldevel.aaltospace.map.FenrelioMapPresenter;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.payments.PaymentActivity;
import fi.weldevel.aaltospace.payments.PaymentActivity_MembersInjector;
import fi.weldevel.aaltospace.qr_scanner.QrScannerComponent;
import fi.weldevel.aaltospace.qr_scanner.QrScannerFragment;
import fi.weldevel.aaltospace.qr_scanner.QrScannerFragment_MembersInjector;
import fi.weldevel.aaltospace.qr_scanner.QrScannerModule;
import fi.weldevel.aaltospace.qr_scanner.QrScannerModule_ProvidesQrScannerPresenterFactory;
import fi.weldevel.aaltospace.qr_scanner.QrScannerPresenter;
import fi.weldevel.aaltospace.room.RoomComponent;
import fi.weldevel.aaltospace.room.RoomFragment;
import fi.weldevel.aaltospace.room.RoomFragment_MembersInjector;
import fi.weldevel.aaltospace.room.RoomModule;
import fi.weldevel.aaltospace.room.RoomModule_ProvidesRoomPresenterFactory;
import fi.weldevel.aaltospace.room.RoomPresenter;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.facility.FacilityFragment_MembersInjector;
import fi.weldevel.aaltospace.room.facility.FacilityViewModel;
import fi.weldevel.aaltospace.room.facility.FacilityViewModel_MembersInjector;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity_MembersInjector;
import fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar.FutureReservationCalendarPresenter;
import fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar.FutureReservationCalendarPresenter_MembersInjector;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarComponent;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarModule;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarModule_ProvidesPresenterFactory;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarWidget;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarWidget_MembersInjector;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListComponent;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListFragment;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListFragment_MembersInjector;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListModule;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListModule_ProvidesPresenterFactory;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListPresenter;
import fi.weldevel.aaltospace.room.temperature_control.TemperatureControlPresenter;
import fi.weldevel.aaltospace.room.temperature_control.TemperatureControlPresenter_MembersInjector;
import fi.weldevel.aaltospace.search.SearchActivity;
import fi.weldevel.aaltospace.search.SearchActivity_MembersInjector;
import fi.weldevel.aaltospace.search.SearchComponent;
import fi.weldevel.aaltospace.search.SearchModule;
import fi.weldevel.aaltospace.search.SearchModule_ProvidesBuildingsSearchPresenterFactory;
import fi.weldevel.aaltospace.search.SearchModule_ProvidesLoginPresenterFactory;
import fi.weldevel.aaltospace.search.SearchPresenter;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivity;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivity_MembersInjector;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity;
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity_MembersInjector;
import fi.weldevel.aaltospace.search.global.GlobalSearchViewModelFactory;
import fi.weldevel.aaltospace.services.AaltoFcmMessagingService;
import fi.weldevel.aaltospace.services.AaltoFcmMessagingService_MembersInjector;
import fi.weldevel.aaltospace.utils.CancelReservationBroadcastReceiver;
import fi.weldevel.aaltospace.utils.CancelReservationBroadcastReceiver_MembersInjector;
import fi.weldevel.aaltospace.utils.ExtendReservationBroadcastReceiver;
import fi.weldevel.aaltospace.utils.ExtendReservationBroadcastReceiver_MembersInjector;
import fi.weldevel.aaltospace.utils.FeatureProvider;
import fi.weldevel.aaltospace.utils.LocationChecker;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SyncPrefs;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity_MembersInjector;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * One instance is the root of the graph. Each plus(...) call returns a new nested component that
 * is bound to this instance's provider fields, so all of them share the same application-wide
 * objects.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * The provider fields are written once in initialize and never reassigned afterwards. Their
   * declaration order here differs from their assignment order, and only the assignment order
   * matters for wiring.
   */
  private Provider<AuthUI> providesAuthUIProvider;

  /**
   * Crashlytics and the Calligraphy config are read only by injectSpaceApplication.
   */
  private Provider<FirebaseCrashlytics> providesPlainCrashlyticsProvider;

  /**
   * A single shared Gson, fed into the Retrofit factory together with the OkHttpClient.
   */
  private Provider<Gson> provideGsonProvider;

  /**
   * The Context from ApplicationModule. It is the input for the broadcast manager, the version
   * header interceptor, the HTTP client, preferences, the reservation database, the notification
   * manager, DataProvider, FeatureProvider, package info and several nested presenters.
   */
  private Provider<Context> providesContextProvider;

  private Provider<LocalBroadcastManager> providesLocalBroadcastManagerProvider;

  /**
   * This interceptor is built from the LocalBroadcastManager and is one of the three interceptors
   * handed to the OkHttpClient factory.
   */
  private Provider<AuthRequestInterceptor> provideHeaderInterceptorProvider;

  private Provider<VersionHeaderRequestInterceptor> provideVersionHeaderInterceptorProvider;

  private Provider<Interceptor> provideCacheInterceptorProvider;

  /**
   * The client is built from the Context plus the header, version and cache interceptors, and is
   * then wrapped by the one Retrofit instance.
   */
  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  /**
   * The raw ApiService made from Retrofit. Most targets receive it inside IRealService, but
   * FutureReservationCalendarPresenter receives it directly.
   */
  private Provider<ApiService> provideApiServiceProvider;

  private Provider<SharedPreferences> providesSharedPreferencesProvider;

  private Provider<RoomReservationDatabase> providesReservationDatabaseProvider;

  /**
   * Built from SharedPreferences and the reservation database. It is the most widely shared
   * object, read by HeaderProvider, DataStore, DataProvider, two view model factories, the user
   * details provider and most nested components.
   */
  private Provider<SessionStore> providesSessionStoreProvider;

  /**
   * Headers are derived only from the SessionStore and are one input to IRealService.
   */
  private Provider<HeaderProvider> provideHeadersProvider;

  /**
   * Combines the ApiService, the HeaderProvider and the LocalBroadcastManager. It is the service
   * object that most injection targets, including those in the nested components, receive.
   */
  private Provider<IRealService> provideRealServiceProvider;

  /**
   * DataStore is derived only from the SessionStore, so both share one underlying session.
   */
  private Provider<DataStore> providesDataStoreProvider;

  private Provider<FirebaseAuth> providesFirebaseAuthProvider;

  /**
   * Holds a PhoneNumberFactory under the name providesUserDetailsProvider. It is built from the
   * SessionStore and FirebaseAuth and is read only by the login presenter factory.
   */
  private Provider<PhoneNumberFactory> providesUserDetailsProvider;

  private Provider<NotificationManager> providesNotificationManagerProvider;

  /**
   * Built from IRealService. The same instance is then passed to DataProvider, three view model
   * factories, FacilityViewModel and the room presenter.
   */
  private Provider<FavoritesProvider> provideFavoritesProvider;

  /**
   * Built from the Context, IRealService, SessionStore and FavoritesProvider. It is the object
   * injected most often across the component and its nested components.
   */
  private Provider<DataProvider> providesDataProvider;

  private Provider<SearchResultsViewModelFactory> providesSearchResultsViewModelFactoryProvider;

  private Provider<FindSpaceViewModelFactory> providesFindSpaceViewModelFactoryProvider;

  private Provider<Picasso> providesPicassoProvider;

  private Provider<Intercom> providesIntercomProvider;

  private Provider<CalligraphyConfig> providesCalligraphyconfigProvider;

  private Provider<GlobalSearchViewModelFactory> providesGlobalSearchViewModelFactoryProvider;

  private Provider<FavoritesViewModelFactory> providesFavoritesViewModelFactoryProvider;

  /**
   * Holds PackageInfo under the name providesPackageManagerProvider. It is built from the Context
   * and read by MainActivity and the login presenter.
   */
  private Provider<PackageInfo> providesPackageManagerProvider;

  private Provider<FeatureProvider> provideFeatureProvider;

  /**
   * Built from SharedPreferences. It is read only by the Oblenex adapter factories in the main and
   * login components.
   */
  private Provider<SyncPrefs> providesSyncPrefsProvider;

  /**
   * The constructor is private, so the only way in is Builder.build(), which has already rejected
   * a missing module before this runs.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Returns an empty Builder, and both applicationModule(...) and networkModule(...) must be
   * called before build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assigns every provider in dependency order. A factory's create(...) receives the current value
   * of each provider field, so a field read before its own assignment would be handed over as null
   * and fail only later, at the first get(). Nothing is built here: DoubleCheck defers each
   * factory until its first get() and then returns that same object on every later call.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Crashlytics and Calligraphy take no input besides the module, so their position in this
    // sequence does not matter.
    this.providesPlainCrashlyticsProvider = DoubleCheck.provider(ApplicationModule_ProvidesPlainCrashlyticsFactory.create(builder.applicationModule));
    this.providesCalligraphyconfigProvider = DoubleCheck.provider(ApplicationModule_ProvidesCalligraphyconfigFactory.create(builder.applicationModule));
    this.provideGsonProvider = DoubleCheck.provider(NetworkModule_ProvideGsonFactory.create(builder.networkModule));
    // The Context is assigned before every provider below that lists it as an input. The first of
    // these is the broadcast manager on the next line.
    this.providesContextProvider = DoubleCheck.provider(ApplicationModule_ProvidesContextFactory.create(builder.applicationModule));
    this.providesLocalBroadcastManagerProvider = DoubleCheck.provider(ApplicationModule_ProvidesLocalBroadcastManagerFactory.create(builder.applicationModule, providesContextProvider));
    // The header interceptor needs the broadcast manager assigned just above it.
    this.provideHeaderInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideHeaderInterceptorFactory.create(builder.networkModule, providesLocalBroadcastManagerProvider));
    this.provideVersionHeaderInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideVersionHeaderInterceptorFactory.create(builder.networkModule, providesContextProvider));
    this.provideCacheInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideCacheInterceptorFactory.create(builder.networkModule));
    // The client takes the Context and the three interceptors, so those four fields must already
    // be set. This forms a strict chain: Context, then interceptors, then OkHttpClient, then
    // Retrofit (which also takes Gson), then ApiService.
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule, providesContextProvider, provideHeaderInterceptorProvider, provideVersionHeaderInterceptorProvider, provideCacheInterceptorProvider));
    this.provideRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(builder.networkModule, provideGsonProvider, provideOkHttpClientProvider));
    this.provideApiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideApiServiceFactory.create(builder.networkModule, provideRetrofitProvider));
    // The storage chain starts here: SharedPreferences and the reservation database both come from
    // the Context and must exist before the SessionStore.
    this.providesSharedPreferencesProvider = DoubleCheck.provider(ApplicationModule_ProvidesSharedPreferencesFactory.create(builder.applicationModule, providesContextProvider));
    this.providesReservationDatabaseProvider = DoubleCheck.provider(ApplicationModule_ProvidesReservationDatabaseFactory.create(builder.applicationModule, providesContextProvider));
    this.providesSessionStoreProvider = DoubleCheck.provider(ApplicationModule_ProvidesSessionStoreFactory.create(builder.applicationModule, providesSharedPreferencesProvider, providesReservationDatabaseProvider));
    // HeaderProvider must follow the SessionStore and precede IRealService, which takes it.
    this.provideHeadersProvider = DoubleCheck.provider(ApplicationModule_ProvideHeadersFactory.create(builder.applicationModule, providesSessionStoreProvider));
    // The network chain ending at ApiService and the storage chain ending at HeaderProvider join
    // here, along with the broadcast manager. Each provider assigned below that uses IRealService
    // therefore depends on everything assigned above.
    this.provideRealServiceProvider = DoubleCheck.provider(NetworkModule_ProvideRealServiceFactory.create(builder.networkModule, provideApiServiceProvider, provideHeadersProvider, providesLocalBroadcastManagerProvider));
    this.providesDataStoreProvider = DoubleCheck.provider(ApplicationModule_ProvidesDataStoreFactory.create(builder.applicationModule, providesSessionStoreProvider));
    this.providesNotificationManagerProvider = DoubleCheck.provider(ApplicationModule_ProvidesNotificationManagerFactory.create(builder.applicationModule, providesContextProvider));
    // FavoritesProvider must be set before DataProvider and the view model factories, because each
    // of them takes it as an input.
    this.provideFavoritesProvider = DoubleCheck.provider(NetworkModule_ProvideFavoritesProviderFactory.create(builder.networkModule, provideRealServiceProvider));
    // DataProvider is placed after IRealService, SessionStore and FavoritesProvider, which are
    // three of its four inputs.
    this.providesDataProvider = DoubleCheck.provider(ApplicationModule_ProvidesDataProviderFactory.create(builder.applicationModule, providesContextProvider, provideRealServiceProvider, providesSessionStoreProvider, provideFavoritesProvider));
    // This is the first view model factory. It takes DataProvider, so it cannot move above the
    // previous line.
    this.providesSearchResultsViewModelFactoryProvider = DoubleCheck.provider(ApplicationModule_ProvidesSearchResultsViewModelFactoryFactory.create(builder.applicationModule, provideRealServiceProvider, providesDataProvider, providesSessionStoreProvider, provideFavoritesProvider));
    this.providesFindSpaceViewModelFactoryProvider = DoubleCheck.provider(ApplicationModule_ProvidesFindSpaceViewModelFactoryFactory.create(builder.applicationModule, providesDataProvider, providesSessionStoreProvider));
    this.providesPicassoProvider = DoubleCheck.provider(ApplicationModule_ProvidesPicassoFactory.create(builder.applicationModule));
    this.providesIntercomProvider = DoubleCheck.provider(ApplicationModule_ProvidesIntercomFactory.create(builder.applicationModule));
    this.providesFavoritesViewModelFactoryProvider = DoubleCheck.provider(ApplicationModule_ProvidesFavoritesViewModelFactoryFactory.create(builder.applicationModule, provideRealServiceProvider, providesDataProvider, provideFavoritesProvider));
    // FeatureProvider is assigned before the global search factory on the next line, which takes
    // it as an input.
    this.provideFeatureProvider = DoubleCheck.provider(ApplicationModule_ProvideFeatureProviderFactory.create(builder.applicationModule, providesContextProvider));
    this.providesGlobalSearchViewModelFactoryProvider = DoubleCheck.provider(ApplicationModule_ProvidesGlobalSearchViewModelFactoryFactory.create(builder.applicationModule, provideRealServiceProvider, providesDataProvider, provideFeatureProvider, provideFavoritesProvider));
    // SyncPrefs and PackageInfo are read by no provider in this method. They only need to be set
    // before a nested component or injection uses them.
    this.providesSyncPrefsProvider = DoubleCheck.provider(ApplicationModule_ProvidesSyncPrefsFactory.create(builder.applicationModule, providesSharedPreferencesProvider));
    this.providesPackageManagerProvider = DoubleCheck.provider(ApplicationModule_ProvidesPackageManagerFactory.create(builder.applicationModule, providesContextProvider));
    this.providesAuthUIProvider = DoubleCheck.provider(ApplicationModule_ProvidesAuthUIFactory.create(builder.applicationModule));
    // FirebaseAuth must be set before the user details provider on the next line, which combines
    // it with the SessionStore.
    this.providesFirebaseAuthProvider = DoubleCheck.provider(ApplicationModule_ProvidesFirebaseAuthFactory.create(builder.applicationModule));
    this.providesUserDetailsProvider = DoubleCheck.provider(ApplicationModule_ProvidesUserDetailsFactory.create(builder.applicationModule, providesSessionStoreProvider, providesFirebaseAuthProvider));
  }

  /**
   * SpaceApplication's fields are set after construction. Nothing here runs until this method is
   * called.
   */
  @Override
  public void inject(SpaceApplication spaceApplication) {
    injectSpaceApplication(spaceApplication);
  }

  @Override
  public void inject(IdentitySelectionActivity identitySelectionActivity) {
    injectIdentitySelectionActivity(identitySelectionActivity);
  }

  /**
   * Each call creates a new MainComponentImpl with its own cached adapter, DataProviderKotlin and
   * presenter. Two calls therefore give two separate MainPresenter instances, while the
   * application-level objects stay shared.
   */
  @Override
  public MainComponent plus(MainModule loginModule) {
    return new MainComponentImpl(loginModule);
  }

  /**
   * SearchComponentImpl caches nothing, so creating one only stores its module after the null
   * check.
   */
  @Override
  public SearchComponent plus(SearchModule loginModule) {
    return new SearchComponentImpl(loginModule);
  }

  @Override
  public void inject(LocationChecker featureProvider) {
    // Nothing to inject.
  }

  /**
   * The first injection of a target that needs IRealService triggers the whole network and storage
   * chain to be built. Later injections reuse those objects.
   */
  @Override
  public void inject(AaltoFcmMessagingService aaltoFcmMessagingService) {
    injectAaltoFcmMessagingService(aaltoFcmMessagingService);
  }

  @Override
  public void inject(WhatsNewActivity whatsNewActivity) {
    injectWhatsNewActivity(whatsNewActivity);
  }

  @Override
  public void inject(TemperatureControlPresenter temperatureControlPresenter) {
    injectTemperatureControlPresenter(temperatureControlPresenter);
  }

  @Override
  public void inject(FavoritesFragment favoritesFragment) {
    injectFavoritesFragment(favoritesFragment);
  }

  @Override
  public void inject(GlobalSearchActivity globalSearchActivity) {
    injectGlobalSearchActivity(globalSearchActivity);
  }

  @Override
  public void inject(MakeReservationActivity makeReservationActivity) {
    injectMakeReservationActivity(makeReservationActivity);
  }

  /**
   * A new LoginComponentImpl per call, each with its own AuthorizationService, adapter and cached
   * LoginPresenter.
   */
  @Override
  public LoginComponent plus(LoginModule loginModule) {
    return new LoginComponentImpl(loginModule);
  }

  @Override
  public void inject(StudentLoginActivity studentLoginActivity) {
    injectStudentLoginActivity(studentLoginActivity);
  }

  /**
   * Each FloorsComponentImpl caches one FloorsPresenter, so fragments injected through the same
   * component share it.
   */
  @Override
  public FloorsComponent plus(FloorsModule loginModule) {
    return new FloorsComponentImpl(loginModule);
  }

  @Override
  public FacilitiesComponent plus(FacilitiesModule loginModule) {
    return new FacilitiesComponentImpl(loginModule);
  }

  @Override
  public RoomComponent plus(RoomModule loginModule) {
    return new RoomComponentImpl(loginModule);
  }

  /**
   * This returns the top-level MapComponentImpl. MainComponentImpl.plus(MapModule) returns a
   * different nested class with the same name.
   */
  @Override
  public MapComponent plus(MapModule loginModule) {
    return new MapComponentImpl(loginModule);
  }

  /**
   * The calendar component takes its presenter from the module alone, with no shared dependency.
   */
  @Override
  public ReservationCalendarComponent plus(ReservationCalendarModule loginModule) {
    return new ReservationCalendarComponentImpl(loginModule);
  }

  @Override
  public QrScannerComponent plus(QrScannerModule loginModule) {
    return new QrScannerComponentImpl(loginModule);
  }

  @Override
  public ReservationListComponent plus(ReservationListModule loginModule) {
    return new ReservationListComponentImpl(loginModule);
  }

  /**
   * The cancel receiver gets the same service, DataStore and SessionStore as every other target,
   * plus the cached NotificationManager.
   */
  @Override
  public void inject(CancelReservationBroadcastReceiver cancelReservationBroadcastReceiver) {
    injectCancelReservationBroadcastReceiver(cancelReservationBroadcastReceiver);
  }

  @Override
  public void inject(ExtendReservationBroadcastReceiver extendReservationBroadcastReceiver) {
    injectExtendReservationBroadcastReceiver(extendReservationBroadcastReceiver);
  }

  @Override
  public void inject(FutureReservationCalendarPresenter futureReservationCalendarPresenter) {
    injectFutureReservationCalendarPresenter(futureReservationCalendarPresenter);
  }

  /**
   * FindSpaceFragment gets two view model factories that were built from the same cached
   * DataProvider and SessionStore.
   */
  @Override
  public void inject(FindSpaceFragment findSpaceFragment) {
    injectFindSpaceFragment(findSpaceFragment);
  }

  /**
   * HelpFragment has no fields to set, so this call has no effect.
   */
  @Override
  public void inject(HelpFragment helpFragment) {
    // Nothing to inject.
  }

  @Override
  public void inject(B2CLoginActivity b2CLoginActivity) {
    injectB2CLoginActivity(b2CLoginActivity);
  }

  @Override
  public void inject(FacilityFragment facilityFragment) {
    injectFacilityFragment(facilityFragment);
  }

  /**
   * FacilityViewModel is injected at the application level and gets five shared objects, the most
   * of any target here apart from MainActivity.
   */
  @Override
  public void inject(FacilityViewModel facilityViewModel) {
    injectFacilityViewModel(facilityViewModel);
  }

  @Override
  public void inject(GetHelpViewModel getHelpViewModel) {
    injectGetHelpViewModel(getHelpViewModel);
  }

  @Override
  public void inject(SendFeedbackViewModel sendFeedbackViewModel) {
    injectSendFeedbackViewModel(sendFeedbackViewModel);
  }

  @Override
  public void inject(PaymentActivity paymentActivity) {
    injectPaymentActivity(paymentActivity);
  }

  /**
   * Each injector call writes one field on the instance. The instance is returned only so that the
   * nested components' inject methods can pass it back to their callers.
   */
  private SpaceApplication injectSpaceApplication(SpaceApplication instance) {
    SpaceApplication_MembersInjector.injectCrashlytics(instance, providesPlainCrashlyticsProvider.get());
    SpaceApplication_MembersInjector.injectCalligraphyConfig(instance, providesCalligraphyconfigProvider.get());
    return instance;
  }

  private IdentitySelectionActivity injectIdentitySelectionActivity(
      IdentitySelectionActivity instance) {
    // The injector named injectApiService receives IRealService, not the raw ApiService.
    IdentitySelectionActivity_MembersInjector.injectApiService(instance, provideRealServiceProvider.get());
    IdentitySelectionActivity_MembersInjector.injectStore(instance, providesSessionStoreProvider.get());
    IdentitySelectionActivity_MembersInjector.injectIntercom(instance, providesIntercomProvider.get());
    return instance;
  }

  private AaltoFcmMessagingService injectAaltoFcmMessagingService(
      AaltoFcmMessagingService instance) {
    // All four values come from cached providers, so a message service created again later
    // receives the same DataStore, DataProvider, SessionStore and service.
    AaltoFcmMessagingService_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    AaltoFcmMessagingService_MembersInjector.injectProvider(instance, providesDataProvider.get());
    AaltoFcmMessagingService_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    AaltoFcmMessagingService_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    return instance;
  }

  private WhatsNewActivity injectWhatsNewActivity(WhatsNewActivity instance) {
    WhatsNewActivity_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    return instance;
  }

  private TemperatureControlPresenter injectTemperatureControlPresenter(
      TemperatureControlPresenter instance) {
    // The temperature presenter gets its service, broadcast manager and session after it exists,
    // rather than through its constructor.
    TemperatureControlPresenter_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    TemperatureControlPresenter_MembersInjector.injectLocalBroadcastManager(instance, providesLocalBroadcastManagerProvider.get());
    TemperatureControlPresenter_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    return instance;
  }

  private FavoritesFragment injectFavoritesFragment(FavoritesFragment instance) {
    // The favorites view model factory was built from IRealService, DataProvider and
    // FavoritesProvider, so the fragment indirectly shares those objects.
    FavoritesFragment_MembersInjector.injectFactory(instance, providesFavoritesViewModelFactoryProvider.get());
    return instance;
  }

  private GlobalSearchActivity injectGlobalSearchActivity(GlobalSearchActivity instance) {
    // The global search factory also carries FeatureProvider, which comes from the Context.
    GlobalSearchActivity_MembersInjector.injectFactory(instance, providesGlobalSearchViewModelFactoryProvider.get());
    return instance;
  }

  private MakeReservationActivity injectMakeReservationActivity(MakeReservationActivity instance) {
    // DataProvider and DataStore here are the same cached objects that PaymentActivity and
    // FacilityViewModel receive.
    MakeReservationActivity_MembersInjector.injectProvider(instance, providesDataProvider.get());
    MakeReservationActivity_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    return instance;
  }

  private StudentLoginActivity injectStudentLoginActivity(StudentLoginActivity instance) {
    // The student login activity only receives the shared SessionStore.
    StudentLoginActivity_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    return instance;
  }

  private FindSpaceFragment injectFindSpaceFragment(FindSpaceFragment instance) {
    // The injector named injectFactory receives the search results factory, while the find space
    // factory goes into its own field.
    FindSpaceFragment_MembersInjector.injectFactory(instance, providesSearchResultsViewModelFactoryProvider.get());
    FindSpaceFragment_MembersInjector.injectFindSpaceViewModelFactory(instance, providesFindSpaceViewModelFactoryProvider.get());
    FindSpaceFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
    return instance;
  }

  private CancelReservationBroadcastReceiver injectCancelReservationBroadcastReceiver(
      CancelReservationBroadcastReceiver instance) {
    CancelReservationBroadcastReceiver_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    CancelReservationBroadcastReceiver_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    CancelReservationBroadcastReceiver_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    // The NotificationManager is cached once per component, like every other application-level
    // object.
    CancelReservationBroadcastReceiver_MembersInjector.injectNotificationManager(instance, providesNotificationManagerProvider.get());
    return instance;
  }

  private ExtendReservationBroadcastReceiver injectExtendReservationBroadcastReceiver(
      ExtendReservationBroadcastReceiver instance) {
    // The extend receiver gets the service and DataStore but, unlike the cancel receiver, no
    // SessionStore or NotificationManager.
    ExtendReservationBroadcastReceiver_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    ExtendReservationBroadcastReceiver_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    return instance;
  }

  private FutureReservationCalendarPresenter injectFutureReservationCalendarPresenter(
      FutureReservationCalendarPresenter instance) {
    FutureReservationCalendarPresenter_MembersInjector.injectStore(instance, providesSessionStoreProvider.get());
    FutureReservationCalendarPresenter_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    // This presenter receives the bare ApiService from Retrofit, not IRealService, which is built
    // with the HeaderProvider and the broadcast manager.
    FutureReservationCalendarPresenter_MembersInjector.injectService(instance, provideApiServiceProvider.get());
    return instance;
  }

  private B2CLoginActivity injectB2CLoginActivity(B2CLoginActivity instance) {
    // B2CLoginActivity receives only the SessionStore.
    B2CLoginActivity_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
    return instance;
  }

  private FacilityFragment injectFacilityFragment(FacilityFragment instance) {
    // FacilityFragment receives only Picasso. Its other data comes through FacilityViewModel,
    // which is injected separately.
    FacilityFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
    return instance;
  }

  private FacilityViewModel injectFacilityViewModel(FacilityViewModel instance) {
    FacilityViewModel_MembersInjector.injectProvider(instance, providesDataProvider.get());
    FacilityViewModel_MembersInjector.injectStore(instance, providesDataStoreProvider.get());
    FacilityViewModel_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    FacilityViewModel_MembersInjector.injectFavoritesProvider(instance, provideFavoritesProvider.get());
    // The broadcast manager here is the same instance that the header interceptor and IRealService
    // were built from.
    FacilityViewModel_MembersInjector.injectLocalBroadcastManager(instance, providesLocalBroadcastManagerProvider.get());
    return instance;
  }

  private GetHelpViewModel injectGetHelpViewModel(GetHelpViewModel instance) {
    // GetHelpViewModel needs only IRealService.
    GetHelpViewModel_MembersInjector.injectService(instance, provideRealServiceProvider.get());
    return instance;
  }

  private SendFeedbackViewModel injectSendFeedbackViewModel(SendFeedbackViewModel instance) {
    // SendFeedbackViewModel needs only DataProvider.
    SendFeedbackViewModel_MembersInjector.injectDataProvider(instance, providesDataProvider.get());
    return instance;
  }

  private PaymentActivity injectPaymentActivity(PaymentActivity instance) {
    // PaymentActivity gets the same pair of objects as MakeReservationActivity.
    PaymentActivity_MembersInjector.injectProvider(instance, providesDataProvider.get());
    PaymentActivity_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
    return instance;
  }

  /**
   * Adds the main screen's objects on top of the outer singletons: an AuthorizationService, the
   * Oblenex adapter, DataProviderKotlin and MainPresenter, each cached once per instance.
   */
  private final class MainComponentImpl implements MainComponent {
    private MainModule mainModule;

    private Provider<MainPresenter> providesMainPresenterProvider;

    private Provider<AuthorizationService> providesAuthServiceProvider;

    private Provider<OblenexAdapter> providesOblenexServiceProvider;

    private Provider<DataProviderKotlin> providesDataProviderKotlinProvider;

    private MainComponentImpl(MainModule mainModuleParam) {
      initialize(mainModuleParam);
    }

    /**
     * The AuthorizationService must be assigned before the Oblenex adapter, and the adapter
     * before DataProviderKotlin and the presenter, because each later line passes the earlier
     * fields on.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final MainModule mainModuleParam) {
      // Preconditions.checkNotNull throws NullPointerException if the module is null. The
      // factories below receive the parameter directly rather than the stored field.
      this.mainModule = Preconditions.checkNotNull(mainModuleParam);
      this.providesAuthServiceProvider = DoubleCheck.provider(MainModule_ProvidesAuthServiceFactory.create(mainModuleParam));
      // The adapter combines this component's own AuthorizationService with the outer
      // IRealService, SessionStore and SyncPrefs.
      this.providesOblenexServiceProvider = DoubleCheck.provider(MainModule_ProvidesOblenexServiceFactory.create(mainModuleParam, providesAuthServiceProvider, provideRealServiceProvider, providesSessionStoreProvider, providesSyncPrefsProvider));
      this.providesDataProviderKotlinProvider = DoubleCheck.provider(MainModule_ProvidesDataProviderKotlinFactory.create(mainModuleParam, provideRealServiceProvider, providesOblenexServiceProvider, providesSessionStoreProvider));
      // The presenter takes the same cached adapter that MainActivity receives at
      // injectMainActivity, so the activity and its presenter share one adapter instance.
      this.providesMainPresenterProvider = DoubleCheck.provider(MainModule_ProvidesMainPresenterFactory.create(mainModuleParam, providesSessionStoreProvider, providesDataStoreProvider, provideRealServiceProvider, providesIntercomProvider, providesDataProvider, providesOblenexServiceProvider));
    }

    @Override
    public MainActivity inject(MainActivity mainActivity) {
      return injectMainActivity(mainActivity);
    }

    /**
     * Each call returns a new BuildingsComponentImpl. It stores nothing, so everything it supplies
     * comes from the outer providers.
     */
    @Override
    public BuildingsComponent plus(BuildingsModule loginModule) {
      return new BuildingsComponentImpl(loginModule);
    }

    /**
     * This resolves to the MapComponentImpl declared inside this class, which shadows the
     * top-level class of the same name. Its presenter cache is separate from any top-level map
     * component.
     */
    @Override
    public MapComponent plus(MapModule loginModule) {
      return new MapComponentImpl(loginModule);
    }

    /**
     * MainActivity receives seven values, three of which come from this component's cached
     * providers. The rest are application-level singletons.
     */
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivity_MembersInjector.injectOblenexAdapter(instance, providesOblenexServiceProvider.get());
      MainActivity_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
      MainActivity_MembersInjector.injectProviderKotlin(instance, providesDataProviderKotlinProvider.get());
      MainActivity_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
      MainActivity_MembersInjector.injectPresenter(instance, providesMainPresenterProvider.get());
      MainActivity_MembersInjector.injectIntercom(instance, providesIntercomProvider.get());
      MainActivity_MembersInjector.injectPackageInfo(instance, providesPackageManagerProvider.get());
      return instance;
    }

    /**
     * Has no providers of its own; every value injected by it is an application-level singleton.
     */
    private final class BuildingsComponentImpl implements BuildingsComponent {
      private BuildingsComponentImpl(BuildingsModule loginModule) {
      }

      @Override
      public BuildingsFragment inject(BuildingsFragment buildingsFragment) {
        return injectBuildingsFragment(buildingsFragment);
      }

      private BuildingsFragment injectBuildingsFragment(BuildingsFragment instance) {
        // Picasso, SessionStore and DataProvider are all outer cached objects, so every
        // BuildingsFragment shares them.
        BuildingsFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
        BuildingsFragment_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
        BuildingsFragment_MembersInjector.injectDataProvider(instance, providesDataProvider.get());
        return instance;
      }
    }

    /**
     * Reached only through MainComponentImpl.plus(MapModule), and it reads the outer component's
     * providers through the implicit outer references.
     */
    private final class MapComponentImpl implements MapComponent {
      private MapModule mapModule;

      private Provider<FenrelioMapPresenter> providesPresenterProvider;

      private Provider<IconFactory> providesIconFactoryProvider;

      private MapComponentImpl(MapModule loginModule) {
        initialize(loginModule);
      }

      @SuppressWarnings("unchecked")
      private void initialize(final MapModule loginModule) {
        // The module is null-checked and stored, and the same argument is also passed to both
        // factories below.
        this.mapModule = Preconditions.checkNotNull(loginModule);
        // The presenter is cached, so every FenrelioMapFragment injected through this component
        // instance shares one presenter.
        this.providesPresenterProvider = DoubleCheck.provider(MapModule_ProvidesPresenterFactory.create(loginModule, providesContextProvider, providesDataStoreProvider, provideFeatureProvider, providesDataProvider));
        // The IconFactory is cached per component instance and built from the Context.
        this.providesIconFactoryProvider = DoubleCheck.provider(MapModule_ProvidesIconFactoryFactory.create(loginModule, providesContextProvider));
      }

      @Override
      public FenrelioMapFragment inject(FenrelioMapFragment fenrelioMapFragment) {
        return injectFenrelioMapFragment(fenrelioMapFragment);
      }

      /**
       * Returns the argument unchanged and sets no fields on it.
       */
      @Override
      public FeatureProvider inject(FeatureProvider featureProvider) {
        return featureProvider;
      }

      @Override
      public LocationChecker inject(LocationChecker locationChecker) {
        return locationChecker;
      }

      /**
       * The presenter and IconFactory come from this component's caches, while Picasso is shared
       * application-wide.
       */
      private FenrelioMapFragment injectFenrelioMapFragment(FenrelioMapFragment instance) {
        FenrelioMapFragment_MembersInjector.injectPresenter(instance, providesPresenterProvider.get());
        FenrelioMapFragment_MembersInjector.injectIconFactory(instance, providesIconFactoryProvider.get());
        FenrelioMapFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
        return instance;
      }
    }
  }

  /**
   * Keeps only its module. Both presenters are produced on demand by calling module methods,
   * without caching.
   */
  private final class SearchComponentImpl implements SearchComponent {
    private SearchModule searchModule;

    private SearchComponentImpl(SearchModule loginModule) {
      initialize(loginModule);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SearchModule loginModule) {
      // Throws NullPointerException on a null module, so the proxies below can always rely on
      // searchModule being set.
      this.searchModule = Preconditions.checkNotNull(loginModule);
    }

    @Override
    public SearchActivity inject(SearchActivity searchActivity) {
      return injectSearchActivity(searchActivity);
    }

    @Override
    public BuildingsSearchActivity inject(BuildingsSearchActivity buildingsSearchActivity) {
      return injectBuildingsSearchActivity(buildingsSearchActivity);
    }

    /**
     * Calls the static proxy of the factory named ProvidesLoginPresenter, which runs the module
     * method with the cached Context and DataProvider. It is called once per injectSearchActivity,
     * and its result is not stored here.
     */
    private SearchPresenter getSearchPresenter() {
      return SearchModule_ProvidesLoginPresenterFactory.proxyProvidesLoginPresenter(searchModule, providesContextProvider.get(), providesDataProvider.get());
    }

    /**
     * Each call builds a new BuildingsSearchPresenter from the current Context and DataProvider.
     */
    private BuildingsSearchPresenter getBuildingsSearchPresenter() {
      return SearchModule_ProvidesBuildingsSearchPresenterFactory.proxyProvidesBuildingsSearchPresenter(searchModule, providesContextProvider.get(), providesDataProvider.get());
    }

    private SearchActivity injectSearchActivity(SearchActivity instance) {
      // The presenter is obtained fresh from the module for this injection. Picasso and DataStore
      // are shared singletons.
      SearchActivity_MembersInjector.injectPresenter(instance, getSearchPresenter());
      SearchActivity_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      SearchActivity_MembersInjector.injectDataStore(instance, providesDataStoreProvider.get());
      return instance;
    }

    private BuildingsSearchActivity injectBuildingsSearchActivity(BuildingsSearchActivity instance) {
      // BuildingsSearchActivity gets its presenter the same way as SearchActivity, but receives no
      // DataStore.
      BuildingsSearchActivity_MembersInjector.injectPresenter(instance, getBuildingsSearchPresenter());
      BuildingsSearchActivity_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * Login component. It has its own AuthorizationService and Oblenex adapter, separate from the
   * ones held by any MainComponent instance.
   */
  private final class LoginComponentImpl implements LoginComponent {
    private LoginModule loginModule;

    private Provider<AuthorizationService> providesAuthServiceProvider;

    private Provider<OblenexAdapter> providesOblenexServiceProvider;

    private Provider<LoginPresenter> providesLoginPresenterProvider;

    /**
     * The logout factory is held as its concrete factory type and is not wrapped in DoubleCheck,
     * so every get() on it runs the module method again.
     */
    private LoginModule_ProvidesLogoutFactory providesLogoutProvider;

    private LoginComponentImpl(LoginModule loginModuleParam) {
      initialize(loginModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final LoginModule loginModuleParam) {
      this.loginModule = Preconditions.checkNotNull(loginModuleParam);
      // The AuthorizationService is cached per login component, and both the adapter and
      // LoginActivity receive this same instance.
      this.providesAuthServiceProvider = DoubleCheck.provider(LoginModule_ProvidesAuthServiceFactory.create(loginModuleParam));
      this.providesOblenexServiceProvider = DoubleCheck.provider(LoginModule_ProvidesOblenexServiceFactory.create(loginModuleParam, providesAuthServiceProvider, provideRealServiceProvider, providesSessionStoreProvider, providesSyncPrefsProvider));
      // It must be assigned before the presenter on the next line because it is passed into the
      // presenter's factory. Its inputs include the adapter assigned just above and the outer
      // AuthUI.
      this.providesLogoutProvider = LoginModule_ProvidesLogoutFactory.create(loginModuleParam, providesDataStoreProvider, providesIntercomProvider, providesOblenexServiceProvider, providesAuthUIProvider, providesSessionStoreProvider);
      // The presenter is cached. Its inputs span the outer IRealService, SessionStore, Intercom,
      // PackageInfo and user details provider, plus this component's logout provider.
      this.providesLoginPresenterProvider = DoubleCheck.provider(LoginModule_ProvidesLoginPresenterFactory.create(loginModuleParam, provideRealServiceProvider, providesSessionStoreProvider, providesIntercomProvider, providesPackageManagerProvider, providesLogoutProvider, providesUserDetailsProvider));
    }

    @Override
    public LoginActivity inject(LoginActivity loginActivity) {
      return injectLoginActivity(loginActivity);
    }

    private LoginActivity injectLoginActivity(LoginActivity instance) {
      // The activity and the Oblenex adapter in this component hold the same AuthorizationService.
      LoginActivity_MembersInjector.injectAuthorizationService(instance, providesAuthServiceProvider.get());
      LoginActivity_MembersInjector.injectLoginPresenter(instance, providesLoginPresenterProvider.get());
      LoginActivity_MembersInjector.injectSessionStore(instance, providesSessionStoreProvider.get());
      return instance;
    }
  }

  /**
   * Caches one FloorsPresenter per component instance.
   */
  private final class FloorsComponentImpl implements FloorsComponent {
    private FloorsModule floorsModule;

    private Provider<FloorsPresenter> providesFloorsPresenterProvider;

    private FloorsComponentImpl(FloorsModule loginModuleParam) {
      initialize(loginModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final FloorsModule loginModuleParam) {
      this.floorsModule = Preconditions.checkNotNull(loginModuleParam);
      // The presenter is built on the first get() from the outer Context, DataProvider and
      // SessionStore.
      this.providesFloorsPresenterProvider = DoubleCheck.provider(FloorsModule_ProvidesFloorsPresenterFactory.create(loginModuleParam, providesContextProvider, providesDataProvider, providesSessionStoreProvider));
    }

    @Override
    public FloorsFragment inject(FloorsFragment floorsFragment) {
      return injectFloorsFragment(floorsFragment);
    }

    private FloorsFragment injectFloorsFragment(FloorsFragment instance) {
      // Repeated injections through one component receive the same presenter, because its provider
      // is wrapped in DoubleCheck.
      FloorsFragment_MembersInjector.injectPresenter(instance, providesFloorsPresenterProvider.get());
      FloorsFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * Keeps only its module. The presenter is requested from the module on each injection.
   */
  private final class FacilitiesComponentImpl implements FacilitiesComponent {
    private FacilitiesModule facilitiesModule;

    private FacilitiesComponentImpl(FacilitiesModule facilitiesModuleParam) {
      initialize(facilitiesModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final FacilitiesModule facilitiesModuleParam) {
      this.facilitiesModule = Preconditions.checkNotNull(facilitiesModuleParam);
    }

    @Override
    public FacilitiesFragment inject(FacilitiesFragment facilitiesFragment) {
      return injectFacilitiesFragment(facilitiesFragment);
    }

    /**
     * Passes four cached outer objects into the module method; no FacilitiesPresenter is kept by
     * this component.
     */
    private FacilitiesPresenter getFacilitiesPresenter() {
      return FacilitiesModule_ProvidesFacilitiesPresenterFactory.proxyProvidesFacilitiesPresenter(facilitiesModule, providesContextProvider.get(), providesDataProvider.get(), providesDataStoreProvider.get(), providesSessionStoreProvider.get());
    }

    private FacilitiesFragment injectFacilitiesFragment(FacilitiesFragment instance) {
      FacilitiesFragment_MembersInjector.injectPresenter(instance, getFacilitiesPresenter());
      FacilitiesFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * Like the facilities component, it caches no presenter.
   */
  private final class RoomComponentImpl implements RoomComponent {
    private RoomModule roomModule;

    private RoomComponentImpl(RoomModule roomModuleParam) {
      initialize(roomModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final RoomModule roomModuleParam) {
      this.roomModule = Preconditions.checkNotNull(roomModuleParam);
    }

    @Override
    public RoomFragment inject(RoomFragment roomFragment) {
      return injectRoomFragment(roomFragment);
    }

    /**
     * Passes six cached outer objects to the module method each time a RoomFragment is injected.
     */
    private RoomPresenter getRoomPresenter() {
      return RoomModule_ProvidesRoomPresenterFactory.proxyProvidesRoomPresenter(roomModule, providesContextProvider.get(), providesDataStoreProvider.get(), provideRealServiceProvider.get(), providesLocalBroadcastManagerProvider.get(), providesDataProvider.get(), provideFavoritesProvider.get());
    }

    private RoomFragment injectRoomFragment(RoomFragment instance) {
      RoomFragment_MembersInjector.injectPresenter(instance, getRoomPresenter());
      RoomFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * The top-level map component, returned by the outer plus(MapModule). Each instance caches its
   * own presenter and IconFactory.
   */
  private final class MapComponentImpl implements MapComponent {
    private MapModule mapModule;

    private Provider<FenrelioMapPresenter> providesPresenterProvider;

    private Provider<IconFactory> providesIconFactoryProvider;

    private MapComponentImpl(MapModule mapModuleParam) {
      initialize(mapModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MapModule mapModuleParam) {
      this.mapModule = Preconditions.checkNotNull(mapModuleParam);
      // Each FenrelioMapFragment injected through one instance gets the same presenter, built from
      // the Context, DataStore, FeatureProvider and DataProvider.
      this.providesPresenterProvider = DoubleCheck.provider(MapModule_ProvidesPresenterFactory.create(mapModuleParam, providesContextProvider, providesDataStoreProvider, provideFeatureProvider, providesDataProvider));
      this.providesIconFactoryProvider = DoubleCheck.provider(MapModule_ProvidesIconFactoryFactory.create(mapModuleParam, providesContextProvider));
    }

    /**
     * Returns the argument unchanged and sets no fields on it.
     */
    @Override
    public FeatureProvider inject(FeatureProvider featureProvider) {
      return featureProvider;
    }

    @Override
    public LocationChecker inject(LocationChecker locationChecker) {
      return locationChecker;
    }

    @Override
    public FenrelioMapFragment inject(FenrelioMapFragment fenrelioMapFragment) {
      return injectFenrelioMapFragment(fenrelioMapFragment);
    }

    /**
     * The same three fields are set as in the nested map component, from this instance's own
     * caches plus the shared Picasso.
     */
    private FenrelioMapFragment injectFenrelioMapFragment(FenrelioMapFragment instance) {
      FenrelioMapFragment_MembersInjector.injectPresenter(instance, providesPresenterProvider.get());
      FenrelioMapFragment_MembersInjector.injectIconFactory(instance, providesIconFactoryProvider.get());
      FenrelioMapFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * Keeps only its module, which is the sole input of the calendar presenter.
   */
  private final class ReservationCalendarComponentImpl implements ReservationCalendarComponent {
    private ReservationCalendarModule reservationCalendarModule;

    private ReservationCalendarComponentImpl(ReservationCalendarModule reservationCalendarModuleParam) {
      initialize(reservationCalendarModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ReservationCalendarModule reservationCalendarModuleParam) {
      this.reservationCalendarModule = Preconditions.checkNotNull(reservationCalendarModuleParam);
    }

    @Override
    public ReservationCalendarWidget inject(ReservationCalendarWidget reservationCalendarWidget) {
      return injectReservationCalendarWidget(reservationCalendarWidget);
    }

    private ReservationCalendarWidget injectReservationCalendarWidget(
        ReservationCalendarWidget instance) {
      // The module method is called on each injection, so this presenter depends on no shared
      // graph object.
      ReservationCalendarWidget_MembersInjector.injectPresenter(instance, ReservationCalendarModule_ProvidesPresenterFactory.proxyProvidesPresenter(reservationCalendarModule));
      return instance;
    }
  }

  /**
   * Keeps only its module, and its presenter needs just the outer DataProvider.
   */
  private final class QrScannerComponentImpl implements QrScannerComponent {
    private QrScannerModule qrScannerModule;

    private QrScannerComponentImpl(QrScannerModule qrScannerModuleParam) {
      initialize(qrScannerModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final QrScannerModule qrScannerModuleParam) {
      this.qrScannerModule = Preconditions.checkNotNull(qrScannerModuleParam);
    }

    @Override
    public QrScannerFragment inject(QrScannerFragment qrScannerFragment) {
      return injectQrScannerFragment(qrScannerFragment);
    }

    private QrScannerPresenter getQrScannerPresenter() {
      // The module method runs on every call, and its result is not stored here.
      return QrScannerModule_ProvidesQrScannerPresenterFactory.proxyProvidesQrScannerPresenter(qrScannerModule, providesDataProvider.get());
    }

    private QrScannerFragment injectQrScannerFragment(QrScannerFragment instance) {
      QrScannerFragment_MembersInjector.injectPresenter(instance, getQrScannerPresenter());
      return instance;
    }
  }

  /**
   * Keeps only its module and builds its presenter on each injection.
   */
  private final class ReservationListComponentImpl implements ReservationListComponent {
    private ReservationListModule reservationListModule;

    private ReservationListComponentImpl(ReservationListModule reservationListModuleParam) {
      initialize(reservationListModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ReservationListModule reservationListModuleParam) {
      this.reservationListModule = Preconditions.checkNotNull(reservationListModuleParam);
    }

    @Override
    public ReservationListFragment inject(ReservationListFragment reservationListFragment) {
      return injectReservationListFragment(reservationListFragment);
    }

    private ReservationListPresenter getReservationListPresenter() {
      // Passes the outer DataProvider, IRealService, DataStore and SessionStore to the module
      // method.
      return ReservationListModule_ProvidesPresenterFactory.proxyProvidesPresenter(reservationListModule, providesDataProvider.get(), provideRealServiceProvider.get(), providesDataStoreProvider.get(), providesSessionStoreProvider.get());
    }

    private ReservationListFragment injectReservationListFragment(
        ReservationListFragment instance) {
      ReservationListFragment_MembersInjector.injectPresenter(instance, getReservationListPresenter());
      ReservationListFragment_MembersInjector.injectPicasso(instance, providesPicassoProvider.get());
      return instance;
    }
  }

  /**
   * Collects the two modules the root component needs. Neither one is optional.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    /**
     * Checks both modules before constructing anything, so a missing one fails here rather than on
     * the first get().
     */
    public ApplicationComponent build() {
      // The exception message names the missing module by its canonical class name.
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      // Passes this builder to the private constructor, which reads both module fields once during
      // initialize.
      return new DaggerApplicationComponent(this);
    }

    /**
     * A null argument throws NullPointerException right away. Calling the setter again replaces
     * the earlier module, and the builder is returned for chaining.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /**
     * Has the same rules as applicationModule(...): null is rejected immediately and the last
     * value set wins.
     */
    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}
