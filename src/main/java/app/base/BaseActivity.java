package app.base;

import androidx.appcompat.app.AppCompatActivity;

import app.reference.app.attest.apdu.apdu.WebViewBasePresenter;
import app.reference.app.attest.lifecycle.Lifecycle;

/**
 * Base of the library's screens: each names its presenter, which follows the screen's
 * lifecycle when it is a web view presenter, and an optional listener hears when the screen
 * starts and stops.
 */
public abstract class BaseActivity extends AppCompatActivity implements Lifecycle {

    public interface ActivityListener {
        void onStart();

        void onStop();
    }

    public ActivityListener activityListener;

    public abstract BasePresenter getPresenter();

    @Override
    public void onStart() {
        super.onStart();
        if (activityListener != null) {
            activityListener.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getPresenter() instanceof WebViewBasePresenter) {
            ((WebViewBasePresenter) getPresenter()).onResume(this);
        }
    }

    @Override
    public void onPause() {
        if (getPresenter() instanceof WebViewBasePresenter) {
            ((WebViewBasePresenter) getPresenter()).onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (activityListener != null) {
            activityListener.onStop();
        }
        if (getPresenter() instanceof WebViewBasePresenter) {
            ((WebViewBasePresenter) getPresenter()).onStop();
        }
        super.onStop();
    }
}
