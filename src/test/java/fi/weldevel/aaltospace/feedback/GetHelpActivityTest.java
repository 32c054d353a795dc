package fi.weldevel.aaltospace.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import fi.weldevel.aaltospace.AppTestSupport;
import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.help.HelpPagesTest;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GetHelpActivityTest {

    /**
     * The drawer's "Get help" shows the backend's FAQ and feedback categories; a category's
     * entries and message go out as an e-mail to the category's address.
     */
    @Test
    public void getHelpShowsFaqAndSendsFeedbackByEmail() {
        AppTestSupport.servers();
        MainActivity main = AppTestSupport.signIn("+358401110001", "Student");
        Activity help = Robolectric.buildActivity(GetHelpActivity.class, HelpPagesTest.openFromDrawer(main, "Get help")).setup().get();
        View appCategory = AppTestSupport.await(() -> withText(help.findViewById(R.id.issue_categories_container), "App"));
        assertTrue(AppTestSupport.shows(help, "How do I reserve a space?"));

        appCategory.performClick();
        Activity send = Robolectric.buildActivity(SendFeedbackActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
        shadowOf(send.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.client", "mail.client.Compose"));
        shadowOf(send.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.client", "mail.client.Compose"), mailFilter());
        assertFalse(send.findViewById(R.id.sendButton).isEnabled());
        withText(send.findViewById(R.id.entriesWrapper), "Sign-in").performClick();
        AppTestSupport.idle();
        ((EditText) send.findViewById(R.id.feedbackMessage)).setText("The code never arrives.");
        send.findViewById(R.id.sendButton).performClick();

        ShadowActivity.IntentForResult chooser = shadowOf(send).getNextStartedActivityForResult();
        MailTo mail = MailTo.parse(((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals("app-support@campus.example", mail.getTo());
        assertEquals("Feedback: app", mail.getSubject());
        assertTrue(mail.getBody().contains("Sign-in"));
        assertTrue(mail.getBody().contains("The code never arrives."));
        assertTrue(mail.getBody().contains("+358401110001"));
        shadowOf(send).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, send.findViewById(R.id.closeButton).getVisibility());
    }

    private static IntentFilter mailFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        return filter;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
