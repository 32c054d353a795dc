/*
 * Shows a building's levels as a vertical list inside a card and passes level, highlight, marker
 * and click-listener changes to a LevelPickerAdapter. setBuilding rebuilds the list from the
 * building's level map, and the other setters change adapter state and then refresh it. Visibility
 * is tracked in savedVisibility, so disabling hides both this view and the card, and enabling
 * restores the last visibility that was requested.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.maps.internal.OnIndoorLevelClickListener;
import com.fenrelio.sdk.maps.model.IndoorBuilding;
import com.fenrelio.sdk.maps.model.IndoorLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Widget that presents levels of a multi-floored structure and allows changing the level.
 */
public final class LevelPickerView extends FrameLayout {

    /**
     * Initialised at declaration, so the adapter already exists when any constructor calls
     * initView and attaches it to the list.
     */
    private LevelPickerAdapter adapter = new LevelPickerAdapter();
    /**
     * Last value passed to setVisibility; it starts at 0, which equals View.VISIBLE, so enabling
     * the view before any setVisibility call shows it.
     */
    private int savedVisibility;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CardView cardView;

    public LevelPickerView(Context context) {
        super(context);
        initView(context);
    }

    public LevelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LevelPickerView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.level_picker, this, true);
        cardView = findViewById(R.id.level_picker_card_view);
        recyclerView = findViewById(R.id.level_picker_recycler_view);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        cardView.setBackgroundColor(Color.TRANSPARENT);

        // Only in a layout editor preview: fills sample levels 2, 1, G and P1, puts the left
        // marker on -1 and highlights 2 and 0.
        if (isInEditMode()) {
            addLevel(new IndoorLevel("unknown_building", 2, "2"));
            addLevel(new IndoorLevel("unknown_building", 1, "1"));
            addLevel(new IndoorLevel("unknown_building", 0, "G"));
            addLevel(new IndoorLevel("unknown_building", -1, "P1"));
            setLeftSideMarker(-1);
            highlightLevel(2);
            highlightLevel(0);
        }
    }

    void addLevel(IndoorLevel level) {
        adapter.addLevel(level);
    }

    void highlightLevel(int layerIndex) {
        // Changes adapter state without notifying the adapter, so the list redraws only on a later
        // notify call.
        adapter.addRightIndicatorLevel(layerIndex);
    }

    void refreshLevels() {
        // The list is redrawn only when clearLeftIndicators returns true.
        if (adapter.clearLeftIndicators()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getVisibility() {
        // Reports the card's visibility, which setVisibility and setEnabled keep in step with this
        // view.
        return cardView.getVisibility();
    }

    void setBuilding(IndoorBuilding building) {
        adapter.clearAll();

        Map<Integer, IndoorLevel> levels = building.getLevels();
        Integer[] keySet = levels.keySet().toArray(new Integer[0]);

        // Sorting keys in descending order puts the highest level at the top; for example, keys
        // {-1, 0, 2} give the rows 2, 0, -1.
        Arrays.sort(keySet, Collections.reverseOrder());

        for (Integer key : keySet) {
            adapter.addLevel(levels.get(key));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            // Enabling restores whatever visibility was last requested, including while the view
            // was disabled.
            super.setVisibility(savedVisibility);
            cardView.setVisibility(savedVisibility);
        } else {
            super.setVisibility(View.GONE);
            cardView.setVisibility(View.GONE);
        }
    }

    void setLeftSideMarker(int i) {
        adapter.setLeftIndicatorLevel(i);
        adapter.notifyDataSetChanged();
    }

    void setOnLevelClickListener(OnIndoorLevelClickListener listener) {
        adapter.addOnFloorClickListener(listener);
    }

    void setSelectedLevel(int layerIndex) {
        adapter.selectLevel(layerIndex);
        adapter.notifyDataSetChanged();
    }

    /* Stores the requested visibility. While the view is disabled, it stays hidden and the
    stored visibility is applied when it is enabled again. */

    @Override
    public void setVisibility(int visibility) {
        savedVisibility = visibility;

        // A VISIBLE request while disabled is only stored, but GONE or INVISIBLE still apply at
        // once.
        if (visibility == View.VISIBLE && !isEnabled()) {
            return;
        }

        super.setVisibility(visibility);
        cardView.setVisibility(visibility);
    }

    void scrollToSelectedLevel() {
        // Runs 100 ms later, looking up the selected position at that moment, and skips the scroll
        // when the lookup returns a negative value.
        postDelayed(() -> {
            int selectedPosition = adapter.findSelectedPosition();

            if (selectedPosition >= 0) {
                layoutManager.scrollToPosition(selectedPosition);
            }

        }, 100);
    }
}
