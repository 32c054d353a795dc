/*
 * Lists indoor levels as square rows in a RecyclerView, each showing the level's short name or
 * number, selected styling, optional left and right indicators and a divider. Callers fill it
 * through addLevel, selectLevel, setLeftIndicatorLevel and addRightIndicatorLevel. None of these
 * notify the adapter, so the caller must trigger a rebind. Selection and indicators are keyed by
 * IndoorLevel number, not by adapter position. A click on a row's text is forwarded to every
 * registered OnIndoorLevelClickListener.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.maps.internal.OnIndoorLevelClickListener;
import com.fenrelio.sdk.maps.model.IndoorLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LevelPickerAdapter extends RecyclerView.Adapter<LevelPickerAdapter.LevelViewHolder> {
  /**
   * These sets hold level numbers; selectLevel keeps selectedLevels to at most one entry.
   */
  private Set<Integer> leftIndicatorLevels = new HashSet<>();
  private Set<Integer> rightIndicatorLevels = new HashSet<>();
  private Set<Integer> selectedLevels = new HashSet<>();

  static class LevelViewHolder extends RecyclerView.ViewHolder {
    /**
     * These static sizes are shared by every holder and adapter in the process. They stay 0 until
     * the first row has been laid out.
     */
    private static int h = 0;
    private static int w = 0;
    final View divider;
    final TextView textView;
    final ImageView rightIndicator;
    final ImageView leftIndicator;

    LevelViewHolder(View itemView) {
      super(itemView);
      textView = itemView.findViewById(R.id.floor_row_text);
      rightIndicator = itemView.findViewById(R.id.level_row_right_indicator);
      rightIndicator.setImageResource(R.drawable.right_side_indicator);
      leftIndicator = itemView.findViewById(R.id.level_row_left_indicator);
      leftIndicator.setImageResource(R.drawable.left_side_indicator);
      divider = itemView.findViewById(R.id.floor_row_divider);

      // For example, a first row measured at 48 px wide becomes 48 px tall, and later holders are
      // created with fixed 48x48 params. Holders created before that first layout also square
      // themselves.
      if (w == 0 && h == 0) {
        makeSquare(itemView);
      } else {
        itemView.setLayoutParams(new RecyclerView.LayoutParams(w, h));
      }
    }

    private void makeSquare(final View v) {
      TextView t = textView;
      t.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // The listener removes itself first, so the squaring runs once per holder.
          v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          int w = v.getMeasuredWidth();
          v.getLayoutParams().height = w;
          v.invalidate();
          v.requestLayout();
          LevelViewHolder.w = w;
          LevelViewHolder.h = w;
        }
      });
    }
  }

  private List<IndoorLevel> levels = new ArrayList<>();
  /**
   * Both adding and notifying lock on this list, so a listener added from another thread is not
   * missed mid-iteration.
   */
  private final List<OnIndoorLevelClickListener> listeners = new ArrayList<>();

  private void notifyFloorClick(IndoorLevel floor) {
    synchronized (listeners) {
      for (OnIndoorLevelClickListener listener : listeners) {
        listener.onFloorClick(floor);
      }
    }
  }

  @NonNull
  @Override
  public LevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                            int i) {
    return new LevelViewHolder((LayoutInflater.from(parent.getContext()).inflate(R.layout.level_row, parent, false)));
  }

  @Override
  public void onBindViewHolder(@NonNull final LevelViewHolder holder, int position) {
    final IndoorLevel floor = levels.get(position);
    String number = floor.getShortName();

    // An empty or null short name falls back to the number, so level -1 shows "-1".
    if (TextUtils.isEmpty(number)) {
      number = String.valueOf(floor.getNumber());
    }

    holder.textView.setText(number);

    if (selectedLevels.contains(floor.getNumber())) {
      applyTextStyle(holder.textView, R.style.Fenrelio_Style_LevelPicker_Text_Selected);
      holder.leftIndicator.setImageResource(R.drawable.left_side_indicator_focused);
      holder.rightIndicator.setImageResource(R.drawable.right_side_indicator_focused);
    } else {
      applyTextStyle(holder.textView, R.style.Fenrelio_Style_LevelPicker_Text_Unselected);
      holder.leftIndicator.setImageResource(R.drawable.left_side_indicator);
      holder.rightIndicator.setImageResource(R.drawable.right_side_indicator);
    }

    holder.leftIndicator.setVisibility(leftIndicatorLevels.contains(floor.getNumber()) ? View.VISIBLE : View.GONE);
    holder.rightIndicator.setVisibility(rightIndicatorLevels.contains(floor.getNumber()) ? View.VISIBLE : View.GONE);
    // Only the last row hides its divider.
    holder.divider.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.GONE);

    // The click handler is reset on every bind, so a recycled holder reports the level it
    // currently shows.
    holder.textView.setOnClickListener(view -> notifyFloorClick(floor));
    Resources res = holder.textView.getResources();
    String description = String.format(res.getString(R.string.sp_accessibility_floor_switcher_item_selection_format),
        number);
    holder.textView.setContentDescription(description);
  }

  @Override
  public int getItemCount() {
    return levels.size();
  }

  void selectLevel(int level) {
    selectedLevels.clear();
    selectedLevels.add(level);
  }

  void addOnFloorClickListener(OnIndoorLevelClickListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /**
   * Returns true only if there were indicators to clear.
   */
  boolean clearLeftIndicators() {
    if (leftIndicatorLevels.isEmpty()) {
      return false;
    }
    leftIndicatorLevels.clear();
    return true;
  }

  void setLeftIndicatorLevel(int level) {
    leftIndicatorLevels.clear();
    leftIndicatorLevels.add(level);
  }

  /**
   * Linear search for the single selected number; returns NO_POSITION when nothing is selected or
   * the number is not in the list.
   */
  int findSelectedPosition() {
    if (selectedLevels.size() > 0) {
      Integer selectedLevel = (Integer)selectedLevels.toArray()[0];
      for (int i = 0; i < levels.size(); i++) {
        IndoorLevel level = levels.get(i);
        if (level.getNumber() == selectedLevel) {
          return i;
        }
      }
    }
    return RecyclerView.NO_POSITION;
  }

  /**
   * A text appearance does not set the background, so the style's android:background is read
   * separately; a style without one gives color 0 (transparent).
   */
  private static void applyTextStyle(TextView textView, int style) {
    if (Build.VERSION.SDK_INT < 23) {
      textView.setTextAppearance(textView.getContext(), style);
    } else {
      textView.setTextAppearance(style);
    }
    int[] attributes = readBackgroundColor(textView.getContext(), style);
    textView.setBackgroundColor(attributes[0]);
  }

  private static int[] readBackgroundColor(Context context, int resId) {
    TypedArray array = context.obtainStyledAttributes(resId, new int[]{android.R.attr.background});
    int color = array.getColor(0, 0);
    // The TypedArray is recycled right after reading the color.
    array.recycle();
    return new int[]{color};
  }

  void addLevel(IndoorLevel level) {
    levels.add(level);
  }

  /**
   * Unlike setLeftIndicatorLevel, this accumulates, so several levels can show a right indicator.
   */
  void addRightIndicatorLevel(int level) {
    rightIndicatorLevels.add(level);
  }

  /**
   * Listeners are kept; only the levels, selection and indicators are reset.
   */
  void clearAll() {
    levels.clear();
    selectedLevels.clear();
    leftIndicatorLevels.clear();
    rightIndicatorLevels.clear();
  }
}
