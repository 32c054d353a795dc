package fi.weldevel.aaltospace.search.buildings;

import android.content.Context;

import fi.weldevel.aaltospace.ReductorPresenter;

/**
 * Presenter for the building search screen, attached to BuildingsSearchActivityView.
 */
public class BuildingsSearchPresenter extends ReductorPresenter<BuildingsSearchActivityView> {
    private static final String TAG = BuildingsSearchPresenter.class.getCanonicalName();

    public BuildingsSearchPresenter(Context context) {
        super(context);
    }

    public void queryStringChanged(String newText) {

    }
}
