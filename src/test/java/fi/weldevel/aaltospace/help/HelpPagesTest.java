package fi.weldevel.aaltospace.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HelpPagesTest {

    /** The drawer's info and accessibility items open their pages, served by the backend. */
    @Test
    public void infoAndAccessibilityPagesLoadFromTheDrawer() throws Exception {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");

        Activity info = Robolectric.buildActivity(InfoActivity.class, openFromDrawer(main, "Info")).setup().get();
        assertTrue(page(info, R.id.webview).contains("<h1>About the app</h1>"));
        Activity accessibility = Robolectric.buildActivity(AccessibilityActivity.class, openFromDrawer(main, "Accessibility")).setup().get();
        assertTrue(page(accessibility, R.id.webview).contains("<h1>Accessibility statement</h1>"));
    }

    /** The help tab's page comes from the backend; its help-line number opens the dialer. */
    @Test
    public void helpTabLoadsItsPageAndDialsTheHelpLine() throws Exception {
        AppTestSupport.servers();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, HelpFragment.newInstance()).commitNow();

        assertTrue(page(host, R.id.web_view).contains("<h1>Help</h1>"));
        host.findViewById(R.id.aalto_apua_number).performClick();
        AppTestSupport.idle();
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+35800000000", dial.getDataString());
    }

    /** Opens the drawer with the bottom bar's help item and taps the drawer item with this text. */
    public static Intent openFromDrawer(MainActivity main, String item) {
        main.findViewById(R.id.bottom_bar_help).performClick();
        RecyclerView list = main.findViewById(R.id.nav_aalto_recycler_view);
        return AppTestSupport.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppTestSupport.hasText(list.getChildAt(i), item)) list.getChildAt(i).performClick();
            }
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null && next.getComponent() == null) {
                // the main screen's permission request, not a screen of the app
            }
            return next;
        });
    }

    /** The page the web view loaded, fetched from where it points. */
    static String page(Activity activity, int webViewId) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
