/*
 * Shows a crisis notice with a title, a message and an optional link, all read from intent extras.
 * The static factory builds the launching intent with the single-top flag, so a repeat launch
 * while this screen is on top goes to onNewIntent instead of creating a new screen. onCreate binds
 * the views before calling setUp, because setUp writes to those bound fields. setUp shows the link
 * button when there is a link and the acknowledge button otherwise, and the two click handlers
 * open the link or close the screen.
 */
package fi.weldevel.aaltospace.crisis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import fi.weldevel.aaltospace.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CrisisActivity extends AppCompatActivity {

    // -- Static
    private static final String TAG = "fi.weldevel.aaltospace.crisis.CrisisActivity";

    /**
     * These extra keys are shared by the factory and setUp, so both sides must use the same
     * constants.
     */
    private static final String TITLE="TITLE";
    private static final String MESSAGE= "MESSAGE";
    private static final String LINK="LINK";


    /**
     * Creates an intent to start this activity.
     * @param c Context
     * @param title Title of the crisis
     * @param message Message of the crisis
     * @param link Link of the crisis message
     * @return Intent to start this activity
     */
    public static Intent createCrisisActivityIntent(Context c,
                                             String title, String message, String link) {

        Intent intent = new Intent(c, CrisisActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(LINK, link);
        // If this activity is already on top, the existing instance receives the intent through
        // onNewIntent rather than a second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @BindView(R.id.crisis_title)
    TextView titleView;

    @BindView(R.id.crisis_message)
    TextView messageView;

    @BindView(R.id.crisis_link_button)
    Button linkButton;

    @BindView(R.id.acknowledge_button)
    Button acknowledgeButton;


    // Values read from the intent
    private  String title;
    private  String message;
    private  String link;

    @Override
    protected void attachBaseContext(Context newBase) {

        // The wrapped context lets ViewPump intercept view inflation, so this must happen before
        // any layout is inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // onNewIntent does not replace getIntent(), so the new intent is passed straight to setUp
        // to refresh the views.
        setUp(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crisis);
        // Binding must come before setUp, otherwise the view fields it writes to are still null.
        ButterKnife.bind(this);
        setUp(this.getIntent());
    }

    /**
     * Sets up the views from an intent
     * @param intent Intent
     */
    private void setUp(Intent intent) {
        title = intent.getStringExtra(TITLE);
        message = intent.getStringExtra(MESSAGE);
        link= intent.getStringExtra(LINK);
        titleView.setText(title);
        messageView.setText(message);
        if(link == null || link.length()==0)
        {
            linkButton.setVisibility(View.GONE);
            acknowledgeButton.setVisibility(View.VISIBLE);
        }
        else{
            linkButton.setVisibility(View.VISIBLE);
            acknowledgeButton.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.crisis_link_button)
    void onLinkButtonClicked() {
        // setUp only shows this button for a non-empty link, and this check stops Uri.parse from
        // being called with null.
        if(link != null)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);
        }
    }
    @OnClick(R.id.acknowledge_button)
    void onAcknowledgeButtonClicked() {
        // When there is no link, this button is the only way the screen offers to close itself.
        finish();
    }

}
