/*
 * Binds HelpFragment to its layout. The constructor puts the web view into target.webView and
 * makes the apua number view call onApuaClicked on debounced clicks; unbind later clears both.
 * Both views are required, so a layout missing either id fails at bind time.
 */
package fi.weldevel.aaltospace.help;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class HelpFragment_ViewBinding implements Unbinder {
  private HelpFragment target;

  private View viewAaltoApuaNumber;

  public HelpFragment_ViewBinding(final HelpFragment target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.aalto_apua_number, "method 'onApuaClicked'");
    viewAaltoApuaNumber = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApuaClicked();
      }
    });
  }

  @Override
  public void unbind() {
    HelpFragment target = this.target;
    // A second unbind fails here, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    viewAaltoApuaNumber.setOnClickListener(null);
    viewAaltoApuaNumber = null;
  }
}
