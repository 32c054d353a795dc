package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the library's screens: each names its presenter, and an optional listener hears
 * when the screen starts and stops.
 */
public abstract class BaseActivity extends AppCompatActivity {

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
    public void onStop() {
        if (activityListener != null) {
            activityListener.onStop();
        }
        super.onStop();
    }
}
