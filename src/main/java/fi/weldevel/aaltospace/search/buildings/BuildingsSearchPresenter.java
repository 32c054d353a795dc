/*
 * Filters the DataProvider's buildings by substring and sends the matches to the view, if one is
 * attached.
 */
package fi.weldevel.aaltospace.search.buildings;

import android.content.Context;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.models.Building;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BuildingsSearchPresenter extends ReductorPresenter<BuildingsSearchActivityView> {
    private static final String TAG = BuildingsSearchPresenter.class.getCanonicalName();

    private final DataProvider provider;

    public BuildingsSearchPresenter(Context context, DataProvider provider) {
        super(context);
        this.provider = provider;
    }

    /** Lists the buildings whose name or code contains the text, ignoring case. */
    public void queryStringChanged(String newText) {
        // Both sides are lower-cased with the default locale. An empty query matches every
        // building, because contains("") is always true.
        String text = newText.toLowerCase(Locale.getDefault());
        List<Building> found = new ArrayList<>();
        for (Building building : provider.buildings()) {
            if (building.getName().toLowerCase(Locale.getDefault()).contains(text) || building.getCode().toLowerCase(Locale.getDefault()).contains(text)) {
                found.add(building);
            }
        }
        ifViewAttached(view -> view.onBuildings(found));
    }
}
