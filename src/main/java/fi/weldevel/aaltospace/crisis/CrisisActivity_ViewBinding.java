/*
 * Connects CrisisActivity's view fields and click methods to views found under a root view, and
 * disconnects them again in unbind. The one-argument constructor uses the window's decor view as
 * that root. References to the two clickable views are kept so that unbind can remove their
 * listeners. unbind may be called only once.
 */
package fi.weldevel.aaltospace.crisis;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class CrisisActivity_ViewBinding implements Unbinder {
  private CrisisActivity target;

  private View linkButtonView;

  private View acknowledgeButtonView;

  public CrisisActivity_ViewBinding(CrisisActivity target) {
    // The decor view is the root of the whole window, so lookups cover everything setContentView
    // inflated.
    this(target, target.getWindow().getDecorView());
  }

  public CrisisActivity_ViewBinding(final CrisisActivity target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type throws, and the quoted text names the field in that
    // error.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.crisis_title, "field 'titleView'", TextView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.crisis_message, "field 'messageView'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.crisis_link_button, "field 'linkButton' and method 'onLinkButtonClicked'");
    target.linkButton = Utils.castView(view, R.id.crisis_link_button, "field 'linkButton'", Button.class);
    linkButtonView = view;
    // The debouncing listener drops rapid repeat clicks before forwarding them to the activity's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLinkButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.acknowledge_button, "field 'acknowledgeButton' and method 'onAcknowledgeButtonClicked'");
    target.acknowledgeButton = Utils.castView(view, R.id.acknowledge_button, "field 'acknowledgeButton'", Button.class);
    acknowledgeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcknowledgeButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CrisisActivity target = this.target;
    // A null target marks bindings as already cleared, so a second unbind fails here instead of
    // touching null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.messageView = null;
    target.linkButton = null;
    target.acknowledgeButton = null;

    // Removing the listeners drops the anonymous classes that hold the activity, so the views no
    // longer keep it reachable.
    linkButtonView.setOnClickListener(null);
    linkButtonView = null;
    acknowledgeButtonView.setOnClickListener(null);
    acknowledgeButtonView = null;
  }
}
