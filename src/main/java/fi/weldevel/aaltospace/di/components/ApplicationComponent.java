package fi.weldevel.aaltospace.di.components;

import dagger.Component;

import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.di.modules.ApplicationModule;
import fi.weldevel.aaltospace.di.modules.FloorsModule;
import fi.weldevel.aaltospace.di.modules.LoginModule;
import fi.weldevel.aaltospace.di.modules.MainModule;
import fi.weldevel.aaltospace.di.modules.NetworkModule;
import fi.weldevel.aaltospace.facilities.FacilitiesComponent;
import fi.weldevel.aaltospace.facilities.FacilitiesModule;
import fi.weldevel.aaltospace.favorites.FavoritesFragment;
import fi.weldevel.aaltospace.feedback.GetHelpViewModel;
import fi.weldevel.aaltospace.feedback.SendFeedbackViewModel;
import fi.weldevel.aaltospace.find_space.FindSpaceFragment;
import fi.weldevel.aaltospace.floors.FloorsComponent;
import fi.weldevel.aaltospace.help.HelpFragment;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.login.B2CLoginActivity;
import fi.weldevel.aaltospace.login.LoginComponent;
import fi.weldevel.aaltospace.login.StudentLoginActivity;
import fi.weldevel.aaltospace.map.MapComponent;
import fi.weldevel.aaltospace.map.MapModule;
import fi.weldevel.aaltospace.payments.PaymentActivity;
import fi.weldevel.aaltospace.qr_scanner.QrScannerComponent;
import fi.weldevel.aaltospace.qr_scanner.QrScannerModule;
import fi.weldevel.aaltospace.room.RoomComponent;
import fi.weldevel.aaltospace.room.RoomModule;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.facility.FacilityViewModel;
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity;
import fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar.FutureReservationCalendarPresenter;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarComponent;
import fi.weldevel.aaltospace.room.reservation_calendar.ReservationCalendarModule;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListComponent;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListModule;
import fi.weldevel.aaltospace.room.temperature_control.TemperatureControlPresenter;
import fi.weldevel.aaltospace.search.SearchComponent;
import fi.weldevel.aaltospace.search.SearchModule;
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity;
import fi.weldevel.aaltospace.services.AaltoFcmMessagingService;
import fi.weldevel.aaltospace.utils.CancelReservationBroadcastReceiver;
import fi.weldevel.aaltospace.utils.ExtendReservationBroadcastReceiver;
import fi.weldevel.aaltospace.utils.LocationChecker;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity;

import javax.inject.Singleton;

/**
 * The application-wide graph, built once in SpaceApplication. Screens inject themselves through it
 * or through the subcomponents made by plus().
 */
@Singleton
@Component(modules = {ApplicationModule.class, NetworkModule.class})
public interface ApplicationComponent {
    void inject(SpaceApplication spaceApplication);

    void inject(IdentitySelectionActivity identitySelectionActivity);

    MainComponent plus(MainModule module);

    SearchComponent plus(SearchModule module);

    void inject(LocationChecker locationChecker);

    void inject(AaltoFcmMessagingService aaltoFcmMessagingService);

    void inject(WhatsNewActivity whatsNewActivity);

    void inject(TemperatureControlPresenter temperatureControlPresenter);

    void inject(FavoritesFragment favoritesFragment);

    void inject(GlobalSearchActivity globalSearchActivity);

    void inject(MakeReservationActivity makeReservationActivity);

    LoginComponent plus(LoginModule module);

    void inject(StudentLoginActivity studentLoginActivity);

    FloorsComponent plus(FloorsModule module);

    FacilitiesComponent plus(FacilitiesModule module);

    RoomComponent plus(RoomModule module);

    MapComponent plus(MapModule module);

    ReservationCalendarComponent plus(ReservationCalendarModule module);

    QrScannerComponent plus(QrScannerModule module);

    ReservationListComponent plus(ReservationListModule module);

    void inject(CancelReservationBroadcastReceiver cancelReservationBroadcastReceiver);

    void inject(ExtendReservationBroadcastReceiver extendReservationBroadcastReceiver);

    void inject(FutureReservationCalendarPresenter futureReservationCalendarPresenter);

    void inject(FindSpaceFragment findSpaceFragment);

    void inject(HelpFragment helpFragment);

    void inject(B2CLoginActivity b2CLoginActivity);

    void inject(FacilityFragment facilityFragment);

    void inject(FacilityViewModel facilityViewModel);

    void inject(GetHelpViewModel getHelpViewModel);

    void inject(SendFeedbackViewModel sendFeedbackViewModel);

    void inject(PaymentActivity paymentActivity);
}
