/*
 * Assigns WhatsNewPageFragment's three button fields from the inflated page view and clears them
 * on unbind. The lookups are optional, so a page whose layout has only some of the buttons still
 * binds, with the missing ones left null for the fragment to skip.
 */
package fi.weldevel.aaltospace.whats_new;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class WhatsNewPageFragment_ViewBinding implements Unbinder {
  private WhatsNewPageFragment target;

  public WhatsNewPageFragment_ViewBinding(WhatsNewPageFragment target, View source) {
    this.target = target;

    target.doneButton = Utils.findOptionalViewAsType(source, R.id.button_done, "field 'doneButton'", AppCompatButton.class);
    target.nextButton = Utils.findOptionalViewAsType(source, R.id.next_button, "field 'nextButton'", AppCompatButton.class);
    target.prevButton = Utils.findOptionalViewAsType(source, R.id.prev_button, "field 'prevButton'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    WhatsNewPageFragment target = this.target;
    // Unbinding twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.doneButton = null;
    target.nextButton = null;
    target.prevButton = null;
  }
}
