/*
 * Hosts the main screen: a bottom bar drives a FragNavController with five root stacks, a drawer
 * shows a profile header and menu, the toolbar names the current building, and a reservation sheet
 * sits below the content. The injected MainPresenter does the data work and answers through
 * MainView callbacks such as withBuilding, handleFromMapToList and onSessionCleared. Other screens
 * reach the activity through local broadcasts, which are registered in onResume and dropped in
 * onPause, and through search results that onActivityResult stores in fields for onPostResume to
 * act on. DataStore reservation events start a ReservationTimer, an ongoing notification and an
 * alarm for a reservation-ending notification.
 */
package fi.weldevel.aaltospace;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;
import com.ncapdevi.fragnav.tabhistory.UnlimitedTabHistoryStrategy;
import com.fenrelio.sdk.meta.MetaFeature;
import com.xwray.groupie.GroupAdapter;

import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.buildings.BuildingsFragment;
import fi.weldevel.aaltospace.di.components.MainComponent;
import fi.weldevel.aaltospace.di.modules.MainModule;
import fi.weldevel.aaltospace.facilities.FacilitiesFragment;
import fi.weldevel.aaltospace.favorites.FavoritesFragment;
import fi.weldevel.aaltospace.feedback.GetHelpActivity;
import fi.weldevel.aaltospace.find_space.FindSpaceFragment;
import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.floors.FloorsFragment;
import fi.weldevel.aaltospace.help.AccessibilityActivity;
import fi.weldevel.aaltospace.help.HelpFragment;
import fi.weldevel.aaltospace.help.InfoActivity;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.login.LoginActivity;
import fi.weldevel.aaltospace.map.FenrelioMapFragment;
import fi.weldevel.aaltospace.map.FenrelioMapPresenter;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Door;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityDetails;
import fi.weldevel.aaltospace.models.FacilityReservationListArguments;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.models.Identities;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.IdentityWithDetails;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.qr_scanner.QrScannerFragment;
import fi.weldevel.aaltospace.room.facility.FacilityFragment;
import fi.weldevel.aaltospace.room.facility.reservations.FacilityReservationsFragment;
import fi.weldevel.aaltospace.room.reservation_list.ReservationListFragment;
import fi.weldevel.aaltospace.room.temperature_control.TemperatureControlWidget;
import fi.weldevel.aaltospace.search.SearchActivity;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivity;
import fi.weldevel.aaltospace.search.global.GlobalSearchActivity;
import fi.weldevel.aaltospace.services.ReservationNotificationPublisher;
import fi.weldevel.aaltospace.utils.ErrorLogger;
import fi.weldevel.aaltospace.utils.ReservationTimer;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SnackbarHelper;
import fi.weldevel.aaltospace.views.ReservationSheet;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.Dispatchers;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class MainActivity extends MvpActivity<MainView, MainPresenter>
        implements MainView,
        ReservationTimer.TimeElapsedListener,
        DataStore.ReservationChangedListener,
        FragNavController.TransactionListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        MainListener
{

    private static final String TAG = MainActivity.class.getName();

    /**
     * Bundle keys: USER_PROFILE and BUILDING are written in onSaveInstanceState and read back in
     * onCreate, and BUILDING also keys the building extra sent to SearchActivity.
     */
    private static final String USER_PROFILE = "USER_PROFILE";
    private static final String BUILDING = "BUILDING";
    private static final String TIMER = "TIMER";
    private static final String TIMER_BUNDLED = "TIMER_BUNDLED";

    /**
     * Filled by injectDeps through mainComponent.inject; they are null until the first line of
     * onCreate has run.
     */
    @Inject PackageInfo packageInfo;
    @Inject MainPresenter presenter;
    @Inject Intercom intercom;
    @Inject OblenexAdapter oblenexAdapter;
    @Inject SessionStore sessionStore;
    @Inject DataProviderKotlin providerKotlin;

    @Inject DataStore dataStore;

    /**
     * Set by ButterKnife.bind(this) right after setContentView in onCreate, so any method touching
     * them must run after that point.
     */
    @BindView(R.id.drawer_layout) DrawerLayout drawer;
    @BindView(R.id.bottom_bar) BottomNavigationView bottomBar;
    @BindView(R.id.nav_view) NavigationView navView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.reservation_sheet) ReservationSheet sheet;
    @BindView(R.id.baseLayout) View baseLayout;
    /**
     * Kept in a field so handleOblenexInfo can tell whether one is already shown and so its OK
     * action can dismiss it.
     */
    Snackbar oblenexSnackbar;

    /**
     * Tab indexes for switchTab; they must match the order of the root list in initFragmentStack,
     * where 0 is FindSpaceFragment, 1 BuildingsFragment, 2 FenrelioMapFragment and 3
     * QrScannerFragment. Index 4, HelpFragment, has no constant here.
     */
    private final int FIND_SPACE = 0, SPACES = 1, MAP = 2, SCANNER = 3;
    private MainComponent mainComponent;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request codes checked in onActivityResult: FACILITY_SEARCH_RESULT serves both search
     * launches, BUILDING_SEARCH_RESULT the building picker opened by tapping the toolbar.
     */
    private static final int FACILITY_SEARCH_RESULT = 1, BUILDING_SEARCH_RESULT = 2;
    public static final int MAKE_RESERVATION_RESULT = 1212;
    /**
     * Milliseconds the map-opening methods wait after selecting the map tab before reading the
     * current fragment; if the map is still not on top after 200 ms the request is dropped.
     */
    private static final int RESULT_DELAY = 200;
    /**
     * onActivityResult shows a snackbar when a request with this code comes back canceled.
     */
    public static final int REQUEST_ENABLE_BT = 22;

    /**
     * Extra keys read from search results in onActivityResult; a facility result takes precedence
     * over a feature result in the same Intent.
     */
    public static final String START_MAP_FOR_SEARCH_RESULT = "START_MAP_FOR_SEARCH_RESULT";
    public static final String MAP_SEARCH_RESULT_BUILDING = "MAP_SEARCH_RESULT_BUILDING";
    public static final String SEARCH_RESULT_BUILDING = "SEARCH_RESULT_BUILDING";
    public static final String SEARCH_RESULT_FACILITY = "SEARCH_RESULT_FACILITY";
    public static final String SEARCH_RESULT_FLOOR = "SEARCH_RESULT_FLOOR";
    public static final String SEARCH_RESULT_FEATURE = "SEARCH_RESULT_FEATURE";

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity is started; pushPermissions launches it and the grant result is not acted on
     * here.
     */
    private final ActivityResultLauncher<String> permissionRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {

            });

    /**
     * Pending search results: onActivityResult stores them and onPostResume consumes and clears
     * them, since fragment pushes are made once the activity has resumed.
     */
    private Floor resultFloor;
    private Facility resultFacility;
    private MetaFeature resultFeature;
    private boolean startMapFromResult = false;

    /**
     * building is the one named in the toolbar, set by setBuildingInfo and saved across
     * recreation; resultBuilding holds a building picker result until onPostResume handles it.
     */
    private Building building, resultBuilding;
    private FragNavController fragNavController;

    /**
     * The same id is used to post and cancel the ongoing notification and is passed as the
     * notification-id extra of the scheduled broadcast.
     */
    public static final int RESERVATION_NOTIFICATION_ID = 112121;

    /**
     * Created once in initReceivers, registered in onResume and unregistered in onPause, so they
     * react only while the activity is in the foreground.
     */
    private BroadcastReceiver
            openFacilityReceiver,
            openFacilityWithQueryReceiver,
            openMapReceiver,
            floorChangedReceiver,
            unauthorizedReceiver,
            identityNotFoundReceiver;

    /**
     * Slide-in from the right on push and slide-out to the left on pop; used when pushing
     * FacilityReservationsFragment and again by getPopTransactionOptions when popping it.
     */
    FragNavTransactionOptions slideTransaction = new FragNavTransactionOptions.Builder()
            .customAnimations(
                    R.anim.slide_in_right,
                    R.anim.none,
                    R.anim.none,
                    R.anim.slide_out_left).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // createPresenter returns the injected field, so injection has to happen before
        // super.onCreate, where the MVP base asks for its presenter.
        injectDeps();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Binding must precede initToolbar, initFragmentStack and the listener setup below, which
        // all use the bound views.
        ButterKnife.bind(this);

        initToolbar();
        // The stack is built before the bottom bar listener is attached and before the intent
        // checks below, because selecting an item ends in switchTab on this controller.
        initFragmentStack(savedInstanceState);
        bottomBar.setOnNavigationItemSelectedListener(this);

        pushPermissions();
        initReceivers();
        initListeners();

        if (getIntent() != null) {
            // An app link takes priority. Otherwise a OBLENEX launch opens the spaces tab, going
            // through onNavigationItemSelected.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                handleAppLinkIntent(getIntent());
            } else if (
                    getIntent().hasExtra(LoginActivity.Action.OBLENEX.key) &&
                            getIntent().getBooleanExtra(LoginActivity.Action.OBLENEX.key, false)
            ) {
                // This goes through onNavigationItemSelected, which switches to the spaces tab and
                // locks the bottom bar for 510 ms.
                bottomBar.setSelectedItemId(R.id.bottom_bar_spaces);
            }
        }

        // Done on every creation, including recreation from saved state.
        presenter.registerFCM();

        // Restores the toolbar building and the current identity saved by onSaveInstanceState;
        // setBuildingInfo also updates the toolbar title.
        if (savedInstanceState != null) {
            building = savedInstanceState.getParcelable(BUILDING);
            setBuildingInfo(this.building);
            SpaceApplication.setCurrentIdentity(this, (IdentityWithDetails) savedInstanceState.getParcelable(USER_PROFILE));
        }

        // Only the value RESERVATION_LIST is acted on; any other value, or no extra, leaves the
        // default tab showing.
        final String navigateTo = getIntent().getStringExtra("NAVIGATE");
        if (navigateTo != null) {
            switch (navigateTo) {
                case "RESERVATION_LIST":
                    openReservationList(null);
                    break;
            }
        }
    }

    /**
     * Forwards the VIEW intent's data URI to the presenter, which decides what to open from it.
     */
    private void handleAppLinkIntent(Intent intent) {
        Uri appLinkData = intent.getData();
        presenter.onAppLinkUri(appLinkData);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // Only a facility extra is handled; getIntent is not replaced, so later reads of getIntent
        // still see the launching Intent.
        if (intent.hasExtra("facility")) {
            FacilityDetails facilityDetails = intent.getParcelableExtra("facility");
            presenter.findFacility(
                    facilityDetails.getBuildingCode(),
                    facilityDetails.getSpaceId()
            );
        }
    }

    private void handleProfileDialogShow(Identity identity) {
        // The flag is stored before the dialog is shown, so the dialog appears at most once while
        // the session store keeps the flag, however it is dismissed.
        if (!sessionStore.hasSeenProfileInfo()) {
            sessionStore.setHasSeenProfileInfo(true);
            showAuthenticatedAsDialog(identity);
        }
    }

    /**
     * One-time onboarding snackbar. It is skipped when the identity has no access, when it was
     * already seen, when one is already on screen, or when the activity was launched for the
     * OBLENEX action.
     */
    private void handleOblenexInfo(Identity identity) {
        if (!identity.getHasAccessToOblenex() || sessionStore.hasSeenOblenexInfo()) {
            return;
        }

        if (oblenexSnackbar != null && oblenexSnackbar.isShown()) {
            return;
        }

        if (
                getIntent().getBooleanExtra(
                        LoginActivity.Action.OBLENEX.key,
                        false
                )
        ) {
            return;
        }

        oblenexSnackbar = Snackbar.make(
                baseLayout,
                R.string.onboarding_oblenex_info,
                Snackbar.LENGTH_INDEFINITE
        );

        oblenexSnackbar.setAnchorView(R.id.bottom_bar);
        oblenexSnackbar.setActionTextColor(Color.WHITE);
        oblenexSnackbar.setAction(R.string.ok, v -> oblenexSnackbar.dismiss());
        oblenexSnackbar.show();

        // The flag is set when the snackbar is shown, not when the user taps OK.
        sessionStore.setHasSeenOblenexInfo(true);
    }

    private void handleSheetShow(Fragment fragment) {
        // Runs 250 ms later and decides from the fragment passed in, not from whatever is current
        // when the delay ends; the map and scanner hide the sheet, other fragments let the sheet
        // decide through maybeShow.
        new Handler().postDelayed(() -> {
                boolean hideSheet = (fragment instanceof FenrelioMapFragment ||
                        fragment instanceof QrScannerFragment);

                if (hideSheet) {
                    sheet.hide();
                } else {
                    sheet.maybeShow();
                }
            },
            250
        );
    }

    /**
     * Shows the one-time authentication dialog: a bold custom title built with a Calligraphy span
     * and a message naming the identity's group, with a button that opens showMoreInfoDialog.
     */
    private void showAuthenticatedAsDialog(Identity identity) {
        CalligraphyTypefaceSpan boldSpan = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(),"fonts/Inter-Bold.ttf"));

        Spannable boldTitle = new SpannableString(getString(R.string.updated_authentication));
        boldTitle.setSpan(boldSpan, 0, boldTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView title = new TextView(this);
        title.setText(boldTitle);
        title.setPadding(10, 40, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(this, R.color.Black));
        title.setTextSize(20);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setCustomTitle(title)
                .setMessage(
                        getString(R.string.you_are_now_authorized_as, identity.getGroup())
                )
                .setNeutralButton(R.string.more_info, (dialog, id) -> showMoreInfoDialog())
                .setPositiveButton(R.string.xcontinue, (dialog, id) -> dialog.cancel());

        AlertDialog dialog = builder.show();

        // The message view is looked up after show, when the dialog's content exists, and centered
        // to match the custom title.
        TextView dialogMessage = dialog.findViewById(android.R.id.message);
        dialogMessage.setGravity(Gravity.CENTER);
    }

    /**
     * Second-level dialog with a regular-weight title in the primary color; its negative and
     * neutral buttons open the idcard and workday URLs from resources in a viewing app.
     */
    private void showMoreInfoDialog() {
        TextView title = new TextView(this);

        CalligraphyTypefaceSpan regularSpan = new CalligraphyTypefaceSpan(
            TypefaceUtils.load(getAssets(),"fonts/Inter-Regular.ttf"));

        Spannable boldTitle = new SpannableString(getString(R.string.updated_authentication));
        boldTitle.setSpan(regularSpan, 0, boldTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(boldTitle);
        title.setPadding(10, 40, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        title.setTextSize(20);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setCustomTitle(title)
                .setMessage(
                        getString(R.string.we_are_using_phone_number_based_auth)
                )
                .setPositiveButton(
                        R.string.close,
                        (dialog12, id) -> dialog12.cancel()
                )
                .setNegativeButton(R.string.idcard,
                        (dialog1, id) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.idcard_url))))
                )
                .setNeutralButton(R.string.workday,
                        (dialog1, id) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.workday_url))))
                )
                .show();

        TextView dialogMessage = dialog.findViewById(android.R.id.message);
        dialogMessage.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-evaluates the back icon each time the activity becomes visible, as the stack may have
        // changed while it was stopped.
        shouldDisplayBack();
        presenter.fetchUpdates();

        try {
            // scanResources is a Kotlin suspend function called from Java by passing a
            // Continuation; the context selects Dispatchers.IO for resumption and resumeWith
            // ignores the outcome, so only exceptions thrown before the first suspension reach the
            // catch below.
            oblenexAdapter.scanResources(new Continuation<Unit>() {
                @NonNull
                @Override
                public CoroutineContext getContext() {
                    return Dispatchers.getIO();
                }

                @Override
                public void resumeWith(@NonNull Object o) {

                }
            });
        } catch (Exception e) {
            ErrorLogger.log(TAG, "Something went wrong while initializing oblenex", e);

            Timber.w(e);
        }

        // Observed with this activity as lifecycle owner; each emission re-runs the onboarding
        // checks, refreshes the sheet, rebuilds the drawer header and recolors the spaces badge.
        presenter.getIdentities().observe(this, identities -> {
            IdentityWithDetails current = identities.getCurrent();
            Identity identity = current.getIdentity();

            handleProfileDialogShow(identity);
            handleOblenexInfo(identity);

            sheet.setData(sessionStore);
            // Uses the fragment that is current at the moment of emission.
            handleSheetShow(fragNavController.getCurrentFrag());

            View v = navView.findViewById(R.id.nav_view_container);
            // A fresh holder is bound to the header container for every emission, then filled from
            // the identities and the package version.
            NavHeaderViews headerViews = new NavHeaderViews();
            ButterKnife.bind(headerViews, v);
            headerViews.bind(identities, packageInfo);

            // Green badge when Oblenex can connect, red when it can but needs a login, hidden
            // otherwise. canConnect is checked first.
            BadgeDrawable spacesBadge = bottomBar.getOrCreateBadge(R.id.bottom_bar_spaces);

            if (oblenexAdapter.canConnect(identity)) {
                spacesBadge.setBackgroundColor(ContextCompat.getColor(this, R.color.green));
                spacesBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                spacesBadge.setVisible(true);
            } else if(oblenexAdapter.canConnectButRequiresLogin(identity)) {
                spacesBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                spacesBadge.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                spacesBadge.setVisible(true);
            } else {
                spacesBadge.setVisible(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with disposeReceivers in onPause; initBottomSheet reloads the sheet from the
        // session store on each resume.
        registerReceivers();
        initBottomSheet();
    }

    @Override
    protected void onPause() {
        // Stops the data provider's scan before the receivers are dropped, so no scan runs while
        // the activity is paused.
        getDataProvider().stopScan();
        disposeReceivers();
        super.onPause();
    }

    /**
     * Builds the five root fragments in the order that fixes the tab indexes, configures
     * animations and the tab-history strategy, and starts on tab 0 or restores the saved stacks.
     */
    private void initFragmentStack(final Bundle savedInstanceState) {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(FindSpaceFragment.Companion.newInstance());
        fragments.add(BuildingsFragment.newInstance());
        fragments.add(FenrelioMapFragment.newInstance());
        fragments.add(QrScannerFragment.newInstance());
        fragments.add(HelpFragment.newInstance());

        fragNavController = new FragNavController(
                getSupportFragmentManager(),
                R.id.fragment_holder
        );

        fragNavController.setRootFragments(fragments);
        fragNavController.setFragmentHideStrategy(1);

        // When back navigation crosses into another tab's history, the lambda receives that tab's
        // index and selects the matching bottom bar item, which in turn notifies
        // onNavigationItemSelected; for example returning from the map to index 0 highlights the
        // find-space item.
        fragNavController.setNavigationStrategy(new UnlimitedTabHistoryStrategy((index, transitionOptions) -> {
            if (index == 0) {
                bottomBar.setSelectedItemId(R.id.bottom_bar_find_space);
            } else if (index == 1) {
                bottomBar.setSelectedItemId(R.id.bottom_bar_spaces);
            } else if (index == 2) {
                bottomBar.setSelectedItemId(R.id.bottom_bar_map);
            } else if (index == 3) {
                bottomBar.setSelectedItemId(R.id.bottom_bar_scanner);
            } else if (index == 4) {
                bottomBar.setSelectedItemId(R.id.bottom_bar_help);
            }
        }));

        // Fade is the default for pushes and pops; slideTransaction overrides it only where passed
        // explicitly.
        fragNavController.setDefaultTransactionOptions(
                FragNavTransactionOptions.Companion.newBuilder()
                        .transitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .customAnimations(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out,
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                        )
                .build()
        );

        fragNavController.setTransactionListener(this);

        // Starts on index 0, the find-space stack, unless savedInstanceState holds stacks saved by
        // onSaveInstanceState, which are restored instead.
        fragNavController.initialize(0, savedInstanceState);
    }

    private void pushPermissions() {
        // POST_NOTIFICATIONS is a runtime permission from API 33 onward; on older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= 33) {
            permissionRequestLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS
            );
        }
    }

    private void initReceivers() {
        openFacilityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Facility facility = intent.getParcelableExtra("facility");
                // A broadcast without this extra opens the facility on the find-space tab.
                boolean openInFacilitiesTab = intent.getBooleanExtra("open-in-facilities-tab", true);

                openFacility(facility, openInFacilitiesTab);
            }
        };

        openFacilityWithQueryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseFacility facility = intent.getParcelableExtra("facility");
                SearchQuery query = intent.getParcelableExtra("query");

                openFacility(facility, query);
            }
        };

        openMapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseFacility facility = intent.getParcelableExtra("facility");
                Floor floor = intent.getParcelableExtra("floor");
                // Both flags default to false, so a bare open-map broadcast neither pops nor
                // starts routing.
                boolean popFragment = intent.getBooleanExtra("pop-fragment", false);
                boolean startRouting = intent.getBooleanExtra("start-routing", false);

                openMapWithFacility(facility, floor, popFragment, startRouting);
            }
        };

        floorChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Floor floor = intent.getParcelableExtra("floor");
                setFloorInfo(floor);
            }
        };

        unauthorizedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logs out with unauthorized=true and toOblenex=false.
                presenter.onLogoutClicked(MainActivity.this, true, false);
            }
        };

        identityNotFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null identity is handed on to the identity selection screen when the process
                // restarts.
                relaunch(null);
            }
        };
    }

    private void disposeReceivers() {
        // Unregisters all six receivers registered in registerReceivers.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);

        broadcastManager.unregisterReceiver(openFacilityReceiver);
        broadcastManager.unregisterReceiver(openMapReceiver);
        broadcastManager.unregisterReceiver(floorChangedReceiver);
        broadcastManager.unregisterReceiver(unauthorizedReceiver);
        broadcastManager.unregisterReceiver(openFacilityWithQueryReceiver);
        broadcastManager.unregisterReceiver(identityNotFoundReceiver);
    }

    private void registerReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);

        // The action strings must match exactly what senders broadcast on the local manager; a
        // mismatch means the broadcast is never delivered here.
        broadcastManager.registerReceiver(openFacilityReceiver, new IntentFilter("open-facility"));
        broadcastManager.registerReceiver(openFacilityWithQueryReceiver, new IntentFilter("open-facility-with-query"));
        broadcastManager.registerReceiver(openMapReceiver, new IntentFilter("open-map"));
        broadcastManager.registerReceiver(floorChangedReceiver, new IntentFilter("floor-changed"));
        broadcastManager.registerReceiver(unauthorizedReceiver, new IntentFilter("unauthorized"));
        broadcastManager.registerReceiver(identityNotFoundReceiver, new IntentFilter("identity_not_found"));
    }

    private void initListeners() {
        // Both the sheet and this activity receive every reservation event, the sheet first in
        // order of registration.
        dataStore.addReservationChangedListener(sheet);
        dataStore.addReservationChangedListener(this);
    }

    /**
     * With openInFacilitiesTab true the find-space item is selected first and the fragment is told
     * it is not outside that tab; with false the push lands on the current stack and the flag
     * passed is true. If the bottom bar was locked by a selection in the last 510 ms, the tab
     * switch is skipped and the push still goes to the current stack.
     */
    private void openFacility(BaseFacility facility, boolean openInFacilitiesTab) {
        if (openInFacilitiesTab) {
            bottomBar.setSelectedItemId(R.id.bottom_bar_find_space);
        }

        fragNavController.pushFragment(
                FacilityFragment.Companion.newInstance(
                        facility,
                        null,
                        !openInFacilitiesTab
                )
        );
    }

    /**
     * Pushes onto whichever stack is current, with the search query and no tab change.
     */
    private void openFacility(BaseFacility facility, SearchQuery query) {
        fragNavController.pushFragment(
                FacilityFragment.Companion.newInstance(
                        facility,
                        query,
                        false
                )
        );
    }

    /**
     * Selects the map tab, optionally pops the top of the now-current stack, then after
     * RESULT_DELAY hands the facility and floor to the map if it is on top.
     */
    private void openMapWithFacility(BaseFacility facility, Floor floor, boolean popFragment, boolean startRouting) {
        bottomBar.setSelectedItemId(R.id.bottom_bar_map);

        if (popFragment) {
            fragNavController.popFragment();
        }

        new Handler().postDelayed(() -> {
            Fragment fragment = fragNavController.getCurrentFrag();

            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).onSearchResult(
                        facility,
                        floor,
                        startRouting
                );
            }
        }, RESULT_DELAY);
    }

    /**
     * Same pattern as openMapWithFacility: select the map tab, wait RESULT_DELAY, then focus the
     * floor if the map is the current fragment.
     */
    public void openMapWithFloor(Floor floor, Building building) {
        bottomBar.setSelectedItemId(R.id.bottom_bar_map);

        new Handler().postDelayed(() -> {
            Fragment fragment = fragNavController.getCurrentFrag();

            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).focusToFloor(floor, building);
            }
        }, RESULT_DELAY);
    }

    public void openMapWithBuilding(Building building) {
        bottomBar.setSelectedItemId(R.id.bottom_bar_map);

        new Handler().postDelayed(() -> {
            Fragment fragment = fragNavController.getCurrentFrag();

            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).focusToBuilding(building);
            }
        }, RESULT_DELAY);
    }

    /**
     * Focuses a door on the map after the tab switch delay; does nothing if the map is not on top
     * by then.
     */
    public void openMapWithDoor(Door door) {
        bottomBar.setSelectedItemId(R.id.bottom_bar_map);

        new Handler().postDelayed(() -> {
            Fragment fragment = fragNavController.getCurrentFrag();

            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).focusToDoor(door);
            }
        }, RESULT_DELAY);
    }

    public void openMapWithFeature(MetaFeature feature) {
        bottomBar.setSelectedItemId(R.id.bottom_bar_map);

        new Handler().postDelayed(() -> {
            Fragment fragment = fragNavController.getCurrentFrag();

            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).onSearchResult(feature);
            }
        }, RESULT_DELAY);
    }

    /**
     * The View parameter is unused and may be null; only the top fragment is checked, so a
     * ReservationListFragment deeper in the stack does not prevent another push.
     */
    public void openReservationList(@Nullable View v) {
        Fragment fragment = fragNavController.getCurrentFrag();

        if (fragment instanceof ReservationListFragment) {
            return;
        }

        fragNavController.pushFragment(
            ReservationListFragment.newInstance()
        );
    }

    /**
     * Guards against stacking a second copy on top and pushes with the slide animation that
     * getPopTransactionOptions reuses when popping it.
     */
    public void openFacilityReservationList(FacilityReservationListArguments args) {
        Fragment fragment = fragNavController.getCurrentFrag();

        if (fragment instanceof FacilityReservationsFragment) {
            return;
        }

        fragNavController.pushFragment(
                FacilityReservationsFragment.Companion.newInstance(args),
                slideTransaction
        );
    }

    public void openFavoritesFragment() {
        Fragment fragment = fragNavController.getCurrentFrag();
        if (fragment instanceof FavoritesFragment) {
            return;
        }
        fragNavController.pushFragment(FavoritesFragment.Companion.newInstance());
        // The drawer opens from the END side, so that is the side checked before closing.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers();
        }
    }

    private void initBottomSheet() {
        sheet.setData(sessionStore);
    }

    /**
     * Back first closes the drawer, then pops the current stack, and only at a stack's root falls
     * through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers();
            return;
        }

        // popFragment returns false when the current stack holds only its root, which lets
        // super.onBackPressed run.
        if (fragNavController.popFragment(getPopTransactionOptions())) {
            return;
        }

        super.onBackPressed();
    }

    private void initToolbar() {
        toolbar.inflateMenu(R.menu.overflow_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returning false below leaves the click to any other handlers; show_list acts
                // only when the map is on top and its presenter has a current building and floor.
                switch (menuItem.getItemId()) {
                    case R.id.action_global_search:
                        startGlobalSearchActivity();
                        break;
                    case R.id.show_list:
                        Fragment fragment = fragNavController.getCurrentFrag();

                        if (fragment instanceof FenrelioMapFragment) {
                            FenrelioMapPresenter presenter = (FenrelioMapPresenter) ((FenrelioMapFragment) fragment).getPresenter();
                            Pair<Building, String> buildingAndFloor = presenter.getCurrentBuildingAndFloor();

                            if (buildingAndFloor != null) {
                                MainActivity.this.presenter.handleFromMapToList(buildingAndFloor.first, buildingAndFloor.second);
                            }
                        }
                        break;
                }

                return false;
            }
        });

        toolbar.setNavigationOnClickListener(onNavigationBackClicked());
        // The title names the current building; tapping it picks another one.
        toolbar.setOnClickListener(v -> startActivityForResult(new Intent(this, BuildingsSearchActivity.class), BUILDING_SEARCH_RESULT));
    }

    /**
     * The options are chosen from the fragment about to be popped, so leaving
     * FacilityReservationsFragment slides out the way it slid in.
     */
    private FragNavTransactionOptions getPopTransactionOptions() {
        final Fragment fragment = fragNavController.getCurrentFrag();

        if (fragment instanceof FacilityReservationsFragment) {
            return slideTransaction;
        } else {
            return fragNavController.getDefaultTransactionOptions();
        }
    }

    public View.OnClickListener onNavigationBackClicked() {
        return view -> {
            // Pops only above the root, the same depth at which shouldDisplayBack shows the back
            // icon.
            if (fragNavController.getCurrentStack().size() > 1) {
                fragNavController.popFragment(getPopTransactionOptions());
            }
        };
    }

    /**
     * show_list must exist in overflow_menu, or findItem returns null here.
     */
    public void toggleJumpToList(boolean visible) {
        toolbar.getMenu().findItem(R.id.show_list).setVisible(visible);
    }

    private void startSearchActivity(Building building) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra(BUILDING, building);
        startActivityForResult(i, FACILITY_SEARCH_RESULT);
    }

    private void startGlobalSearchActivity() {
        startActivityForResult(
                GlobalSearchActivity.Companion.launchIntent(this, false),
                FACILITY_SEARCH_RESULT
        );
    }

    /**
     * reserving goes into the RESERVABLE extra and immediateBooking into PRERESERVABLE; the choice
     * comes back under FACILITY_SEARCH_RESULT.
     */
    @Override
    public void startSearch(Building building, boolean reserving, boolean immediateBooking) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra(BUILDING, building);
        i.putExtra("RESERVABLE", reserving);
        i.putExtra("PRERESERVABLE", immediateBooking);
        startActivityForResult(i, FACILITY_SEARCH_RESULT);
    }

    @Override
    public void withBuilding(@NotNull Building building) {
        setBuildingInfo(building);
    }

    public void startSearchActivityForCurrentBuilding(boolean reserving, boolean immediateBooking) {
        // The presenter resolves the current building and then calls startSearch with it.
        presenter.startSearchForCurrentBuilding(reserving, immediateBooking);
    }

    /**
     * Switches the stack to spaces directly and also highlights the bottom bar item, pushes the
     * building and floor list, and hides the show-list action that only the map uses.
     */
    @Override
    public void handleFromMapToList(Building building, Floor floor) {
        fragNavController.switchTab(SPACES);
        bottomBar.setSelectedItemId(R.id.bottom_bar_spaces);
        fragNavController.pushFragment(FacilitiesFragment.newInstance(building, floor));
        toolbar.getMenu().findItem(R.id.show_list).setVisible(false);
    }

    @Override
    public void onOpenFacility(Facility facility) {
        // An open FacilityFragment on top blocks a second one; onLinkFacility below pushes without
        // this check.
        final Fragment fragment = fragNavController.getCurrentFrag();

        if (fragment instanceof FacilityFragment) {
            return;
        }

        addFragment(FacilityFragment.Companion.newInstance(facility, null, false));
    }

    @Override
    public void onLinkFacility(Facility facility) {
        addFragment(FacilityFragment.Companion.newInstance(facility, null,false));
    }

    @Override
    public void onLinkFacilityFailed(Throwable e) {
        ErrorLogger.log(TAG,"Failed to launch link facility", e);
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation so the Calligraphy fonts
     * apply.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the navigation stacks, the toolbar building and the current identity; onCreate
        // reads back the latter two.
        fragNavController.onSaveInstanceState(outState);

        outState.putParcelable(BUILDING, building);

        IdentityWithDetails identity = SpaceApplication.getIdentity(MainActivity.this);
        outState.putParcelable(USER_PROFILE, identity);

        super.onSaveInstanceState(outState);
    }

    public void onRoomSelected(Facility facility) {
        presenter.updateToolbarStatus(facility);
    }

    @Override
    public MainPresenter createPresenter() {
        return presenter;
    }

    public void setToolbarTitle(final String title, final String subtitle) {
        // Posting through runOnUiThread lets presenter callbacks call this from any thread; on the
        // UI thread the code runs at once.
        runOnUiThread(() -> {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        });
    }

    public void setBuildingInfo(final Building building) {
        this.building = building;
        // A null building resets the title to the app name and clears the subtitle.
        if (building != null) {
            setToolbarTitle(building.getName(), building.getAddress());
        } else {
            setToolbarTitle(getString(R.string.app_name), null);
        }
    }

    @Override
    public void setFloorInfo(final Floor floor) {
        // The subtitle becomes the building address plus the floor legend, and is left untouched
        // when either the floor or the building is unknown.
        runOnUiThread(() -> {
            if (floor != null && building != null) {
                toolbar.setSubtitle(
                        getString(
                                R.string.toolbar_subtitle_floor,
                                building.getAddress(),
                                floor.legend(MainActivity.this, "")
                        )
                );
            }
        });
    }

    private void onLogoutSelected(boolean toOblenex) {
        // A user-initiated logout, so unauthorized is false; toOblenex is passed on from the
        // caller.
        presenter.onLogoutClicked(this, false, toOblenex);
    }

    public void addFragment(final Fragment fragment) {
        fragNavController.pushFragment(fragment);
    }

    private void shouldDisplayBack() {
        // Guards against being called before initFragmentStack has created the controller or its
        // current stack.
        if (fragNavController == null) return;
        if (fragNavController.getCurrentStack() == null) return;

        // A depth above one means there is something to pop, so the back arrow and its
        // accessibility label are shown; at a root the icon is removed.
        if (fragNavController.getCurrentStack().size() > 1) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationContentDescription(R.string.back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A facility search result is only stored here; onPostResume acts on it, for example a
        // facility with START_MAP_FOR_SEARCH_RESULT true, arriving while find-space is showing,
        // leads to openMapWithFacility.
        if (requestCode == FACILITY_SEARCH_RESULT && resultCode == RESULT_OK) {

            if (data.hasExtra(SEARCH_RESULT_FACILITY)) {
                resultFacility = data.getParcelableExtra(SEARCH_RESULT_FACILITY);
                resultFloor = data.getParcelableExtra(SEARCH_RESULT_FLOOR);
                startMapFromResult = data.getBooleanExtra(START_MAP_FOR_SEARCH_RESULT, false);
            } else if (data.hasExtra(SEARCH_RESULT_FEATURE)) {
                resultFeature = data.getParcelableExtra(SEARCH_RESULT_FEATURE);
            }
        }

        // Request codes handled by the buildings list
        if (requestCode == 4923 || requestCode == 13182) {
            // Only fragments in the current stack receive these results, so a BuildingsFragment on
            // another tab does not.
            for (Fragment fragment : fragNavController.getCurrentStack()) {
                if (fragment instanceof BuildingsFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // Request codes handled by the map
        if (requestCode == 8899 || requestCode == 8890) {
            for (Fragment fragment : fragNavController.getCurrentStack()) {
                if (fragment instanceof FenrelioMapFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // Only the canceled outcome of the Bluetooth request is acted on.
        if (resultCode == RESULT_CANCELED && requestCode == REQUEST_ENABLE_BT) {
            SnackbarHelper.makeAdjusting(baseLayout, R.string.bluetooth_not_available, Snackbar.LENGTH_LONG).show();
        }

        if (requestCode == BUILDING_SEARCH_RESULT) {
            if (resultCode == RESULT_OK) {
                resultBuilding = data.getParcelableExtra(SEARCH_RESULT_BUILDING);
                // With the map extra present the map tab is selected here, and onPostResume still
                // pushes a FloorsFragment for resultBuilding onto the stack that is current then.
                if (data.hasExtra(MAP_SEARCH_RESULT_BUILDING)) openMapWithBuilding(data.getParcelableExtra(MAP_SEARCH_RESULT_BUILDING));
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Handles results stored by onActivityResult once the activity has resumed and fragment
        // pushes can be made.
        Fragment fragment = fragNavController.getCurrentFrag();

        if (resultFeature != null) {
            // A feature is sent straight to the map when it is on top, otherwise
            // openMapWithFeature switches tabs and forwards it after RESULT_DELAY.
            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).onSearchResult(resultFeature);
            } else {
                openMapWithFeature(resultFeature);
            }

            resultFeature = null;
        }

        if (resultFacility != null) {
            // Facility results go to the map when it is on top, to a FacilityFragment when the map
            // was not asked for, and to openMapWithFacility otherwise.
            if (fragment instanceof FenrelioMapFragment) {
                ((FenrelioMapFragment) fragment).onSearchResult(resultFacility, resultFloor, false);
            } else if (!startMapFromResult) {
                addFragment(FacilityFragment.Companion.newInstance(resultFacility, null, false));
                setFloorInfo(resultFloor);
            } else {
                openMapWithFacility(resultFacility, resultFloor, false, false);
            }

            resultFacility = null;
            resultFloor = null;
            startMapFromResult = false;
        } else if (resultBuilding != null) {
            presenter.buildingSelected(resultBuilding);
            addFragment(FloorsFragment.newInstance(resultBuilding));
            resultBuilding = null;
        }

        if (fragNavController != null) {
            // Re-evaluates sheet visibility for whatever fragment ended up on top after the
            // results above.
            handleSheetShow(fragNavController.getCurrentFrag());
        }
    }

    private void injectDeps() {
        // Builds the activity subcomponent from the application component with a module holding
        // this activity; getComponent hands the same instance out.
        mainComponent = SpaceApplication.getAppComponent(getApplicationContext())
                .plus(new MainModule(this));
        mainComponent.inject(this);
    }

    @Override
    public void onSessionCleared(boolean unauthorized, boolean isFromEmailLogin, String token, boolean toOblenex) {
        // Passes the logout reasons to the login screen and finishes this activity, so back from
        // login does not return here.
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("unauthorized", unauthorized);
        i.putExtra("email_login", isFromEmailLogin);
        i.putExtra("policy", token);
        i.putExtra(LoginActivity.Action.OBLENEX.key, toOblenex);
        startActivity(i);
        finish();
    }

    @Override
    public void showPlayServicesError(GoogleApiAvailability apiAvailability, int resultCode) {
        // PLAY_SERVICES_RESOLUTION_REQUEST is the request code the resolution flow reports back
        // with.
        apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    }

    @Override
    public void showFloorList() {
        // Switches the fragment stack only; the bottom bar selection is left as it is.
        fragNavController.switchTab(SPACES);
    }

    @Override
    public void onReservationChanged(DataStore.ReservationChangeEvent event, Reservation reservation) {
        // Events may arrive on any thread, so handling is posted to the UI thread; only ADD and
        // CANCEL are handled.
        runOnUiThread(() -> {
            switch (event) {
                case ADD:
                    initTimer(reservation);
                    break;

                case CANCEL:
                    cancelOngoingNotification();
                    cancelScheduledNotification();
                    break;
            }
        });
    }

    private void initTimer(Reservation reservation) {
        // A timer runs only for reservations that are neither full-day nor half-day, have no
        // payment status, and are ongoing at the time of the event.
        boolean shouldStartTimer = !reservation.isFullDay()
                && !reservation.isHalfDay()
                && reservation.getPaymentStatus() == Reservation.PaymentStatus.None;

        if (shouldStartTimer && reservation.isOngoing()) {
            ReservationTimer timer = ReservationTimer.build(
                    reservation,
                    sheet,
                    MainActivity.this
            );
            timer.start();

            NotificationCompat.Builder builder = ReservationTimer.buildOngoingNotification(
                this,
                reservation
            );
            showOngoingNotification(builder);

            Notification notification = timer.buildReservationEndingNotification(
                this,
                reservation
            );
            // For example, a getTotalMillis of 3,600,000 schedules the alarm at 3,300,000 ms from
            // now, five minutes before the end.
            scheduleNotification(notification, timer.getTotalMillis());
        }
    }

    private void cancelOngoingNotification() {
        // Removes the ongoing notification posted under RESERVATION_NOTIFICATION_ID.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(RESERVATION_NOTIFICATION_ID);
    }

    private void cancelScheduledNotification() {
        // PendingIntent matching ignores extras but not the mutability flag, so this intent with
        // request code 0 and the same flags finds the alarm set in scheduleNotification.
        Intent intent = new Intent(this, ReservationNotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                ReservationTimer.getPendingIntentFlag(true));

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void showOngoingNotification(NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(RESERVATION_NOTIFICATION_ID, builder.build());
    }

    /**
     * Scheduling again with the same request code and flags replaces an earlier alarm, since
     * AlarmManager cancels any alarm already set for an equal PendingIntent.
     */
    private void scheduleNotification(Notification notification, long delay) {
        Intent notificationIntent = new Intent(this, ReservationNotificationPublisher.class);
        notificationIntent.putExtra("notification-id", RESERVATION_NOTIFICATION_ID);
        notificationIntent.putExtra("notification", notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent,
                ReservationTimer.getPendingIntentFlag(true));
        // Fire five minutes before the reservation ends
        long futureInMillis = SystemClock.elapsedRealtime() + delay - TimeUnit.MINUTES.toMillis(5L);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime keeps counting through sleep and the WAKEUP type wakes the device; set
        // may deliver with some inexactness on newer API levels.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public void onCancelReservationClicked(View v) {
        presenter.cancelReservation();

        // Tells other components to hide the air-conditioning controls right after the cancel is
        // requested.
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(new Intent("aircon-controls-hide"));
    }

    public void onReservationSheetFacilityIdClicked(View v) {
        String facilityId = sheet.getFacilityId();

        // Nothing happens when the sheet has no facility id.
        if (facilityId == null) {
            return;
        }

        presenter.selectFacilityId(facilityId, -1);
    }

    @Override
    public void onTimeElapsed() {
        // Called by the ReservationTimer when the reservation time runs out; the presenter handles
        // the end and the air-conditioning controls are hidden.
        presenter.onReservationTimerEnd();

        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(new Intent("aircon-controls-hide"));
    }

    @Override
    public void onMinutesRemaining(int minutesRemaining) {
        // Fires only when the count equals the constant exactly, so the rating prompt is broadcast
        // once per countdown pass through that minute.
        if (minutesRemaining == TemperatureControlWidget.SHOW_RATING_REMAINING_TIME) {
            LocalBroadcastManager
                    .getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("aircon-show-rating"));
        }
    }

    @Override
    public void onTabTransaction(@Nullable Fragment fragment, int index) {
        // Both tab switches and pushes or pops refresh the back icon and the sheet for the
        // fragment now shown.
        shouldDisplayBack();
        handleSheetShow(fragment);
    }

    @Override
    public void onFragmentTransaction(
            @Nullable Fragment fragment, FragNavController.TransactionType transactionType
    ) {
        shouldDisplayBack();
        handleSheetShow(fragment);

        // The reservation list and favorites screens show without the toolbar; any other fragment
        // brings it back.
        if (
            fragment instanceof ReservationListFragment ||
            fragment instanceof FavoritesFragment
        ) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MainComponent getComponent() {
        return mainComponent;
    }

    @Override
    public void oblenexLogout() {
        onLogoutSelected(true);
    }

    @NonNull
    @Override
    public DataProviderKotlin getDataProvider() {
        return providerKotlin;
    }

    /**
     * Set while a bottom bar selection is being handled and cleared 510 ms later by the posted
     * runnable.
     */
    private boolean transactionLocked = false;

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // While locked, a selection is ignored but still returns true, so the bar highlights the
        // new item while the shown tab stays the same; this also applies to programmatic
        // setSelectedItemId calls.
        if (transactionLocked) return true;

        transactionLocked = true;
        // Disabling the whole bar and its children blocks further taps during the tab animation.
        enableDisableView(bottomBar, false);

        // re-enable touch on the bottom bar nav after about 0.5 sec
        new Handler().postDelayed(
            () -> {
                transactionLocked = false;
                enableDisableView(bottomBar, true);
            },
            500 + 10
        );

            switch (item.getItemId()) {
                case R.id.bottom_bar_find_space:
                    fragNavController.switchTab(FIND_SPACE);
                    break;
                case R.id.bottom_bar_spaces:
                    fragNavController.switchTab(SPACES);
                    break;
                case R.id.bottom_bar_map:
                    fragNavController.switchTab(MAP);
                    break;
                case R.id.bottom_bar_scanner:
                    fragNavController.switchTab(SCANNER);
                    break;
                case R.id.bottom_bar_help:
                    // The help item opens the drawer instead of switching to HelpFragment's stack.
                    drawer.openDrawer(GravityCompat.END);
                    break;
            }

            MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.show_list);

            if (searchMenuItem != null) {
                // show_list stays visible only while the map item is selected.
                searchMenuItem.setVisible(item.getItemId() == R.id.bottom_bar_map);
            }

            return true;
    }

    @Override
    public void showSpacesTab() {
        bottomBar.setSelectedItemId(R.id.bottom_bar_spaces);
    }

    @Override
    public boolean isOblenexAccessible() {
        Identity identity = SpaceApplication.getIdentityIfSet(MainActivity.this);
        // Without a set identity the Oblenex features are treated as inaccessible.
        if (identity == null) {
            return false;
        }

        return getDataProvider().isOblenexEnabled(identity);
    }

    @Override
    public void updateSheet(final Reservation reservation) {
        // Safely doing nothing, without any error log
    }

    /**
     * Disable the view and its children recursively
     *
     * @param v Parent view
     * @param enabled Want to disable/enable the view/viewgroup
     */
    private void enableDisableView(View v, boolean enabled) {
        // Recurses depth-first through every descendant, so nested item views of the bottom bar
        // are covered too.
        v.setEnabled(enabled);

        if ( v instanceof ViewGroup ) {
            ViewGroup vg = ( ViewGroup ) v;

            for ( int i = 0; i < vg.getChildCount(); i++ ) {
                enableDisableView(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Holder for the drawer header views; non-static so its click handlers can call activity
     * methods, and rebuilt for every identities emission in onStart.
     */
    class NavHeaderViews {
        @BindView(R.id.nav_person_phone)
        TextView phoneView;

        @BindView(R.id.nav_person_group)
        TextView groupView;

        @BindView(R.id.nav_person_company)
        TextView companyView;

        @BindView(R.id.nav_person_bookings)
        TextView bookingsView;

        @BindView(R.id.nav_person_last_booking_date)
        TextView bookingDateView;

        @BindView(R.id.nav_aalto_recycler_view)
        RecyclerView recyclerView;

        @BindView(R.id.nav_aalto_version)
        TextView versionView;

        /**
         * Formats the last bookable date as two-digit day, two-digit month and four-digit year
         * separated by dots, using the default locale.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");


        void bind(Identities identities, PackageInfo packageInfo) {
            IdentityWithDetails identityWithDetails = identities.getCurrent();
            Identity identity = identityWithDetails.getIdentity();

            phoneView.setText(identity.getPhoneNumber());
            groupView.setText(identity.getGroup());
            companyView.setText(identity.getOrganizationName());

            // Shows the current reservation count against the identity's maximum of future
            // reservations.
            bookingsView.setText(getString(R.string.room_bookings,
                    identityWithDetails.getTotalReservations(),
                    identity.getMaxFutureReservations()
            ));

            bookingDateView.setText(getString(
                    R.string.last_bookable_date,
                    formatter.format(identity.getLastAllowedTime())
            ));

            versionView.setText(getString(
                    R.string.version,
                    packageInfo.versionName,
                    packageInfo.versionCode
            ));

            // A new adapter and layout manager are set on every bind, replacing the previous list.
            GroupAdapter adapter = new GroupAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

            NavItem favs = new NavItem(R.string.favorites, R.drawable.ic_favourites, () -> {
                openFavoritesFragment();
                drawer.closeDrawers();

                return Unit.INSTANCE;
            });

            NavItem switchAccount = new NavItem(R.string.nav_item_switch_account, R.drawable.ic_switch, () -> {
                relaunch(null);
                drawer.closeDrawers();

                return Unit.INSTANCE;
            });

            NavItem feedback = new NavItem(R.string.get_help, R.drawable.ic_feedback, () -> {
                // Reads the identity from SpaceApplication when tapped, not the one captured when
                // the header was bound.
                startActivity(GetHelpActivity.Companion.launchIntent(MainActivity.this, SpaceApplication.getIdentity().getIdentity(), null));
                drawer.closeDrawers();
                return Unit.INSTANCE;
            });

            NavItem reservations = new NavItem(R.string.reservations, R.drawable.ic_info, () -> {
                openReservationList(null);
                drawer.closeDrawers();

                return Unit.INSTANCE;
            });

            NavItem info = new NavItem(R.string.info, R.drawable.ic_info, () -> {
                Intent intent = new Intent(getBaseContext(), InfoActivity.class);
                startActivity(intent);
                drawer.closeDrawers();

                return Unit.INSTANCE;
            });

            NavItem terms = new NavItem(R.string.terms_and_conditions, R.drawable.ic_terms, () -> {
                drawer.closeDrawers();
                Intent viewIntent = LoginActivity.getViewIntent(getBaseContext(), getString(R.string.terms_and_conditions_url));
                // getViewIntent may return null, in which case nothing is started after the drawer
                // closes.
                if (viewIntent != null) {
                    startActivity(viewIntent);
                }
                return Unit.INSTANCE;
            });

            NavItem accessibility = new NavItem(R.string.accessibility, R.drawable.ic_terms, () -> {
                drawer.closeDrawers();
                Intent intent = new Intent(MainActivity.this, AccessibilityActivity.class);
                startActivity(intent);
                return Unit.INSTANCE;
            });

            NavItem logOut = new NavItem(R.string.sign_out, R.drawable.ic_logout, () -> {
                onLogoutSelected(false);
                drawer.closeDrawers();

                return Unit.INSTANCE;
            });

            List<NavItem> items = new ArrayList<>();

            // With two or more identities the list has eight items, starting with switch account;
            // with one it has seven.
            if (identities.getList().size() > 1) {
                items.add(switchAccount);
            }

            items.addAll(Arrays.asList(
                    reservations,
                    favs,
                    feedback,
                    info,
                    terms,
                    accessibility,
                    logOut
            ));

            adapter.update(items);
        }
    }

    public void relaunch(Identity identity) {
        // Restarts the process and opens identity selection with the given identity, which is null
        // from both the switch-account item and the identity-not-found receiver.
        ProcessPhoenix.triggerRebirth(this, IdentitySelectionActivity.Companion.createIntent(this, identity));
    }

    @Override
    public void startRegistrationIntentService() {
        // Safely doing nothing, without any error log
    }
}
