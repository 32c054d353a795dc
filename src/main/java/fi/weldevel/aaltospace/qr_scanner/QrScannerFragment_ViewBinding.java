/*
 * Looks up a QrScannerFragment's two bound views by id and type when constructed, and nulls them
 * again on unbind.
 */
package fi.weldevel.aaltospace.qr_scanner;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fi.weldevel.aaltospace.R;

public class QrScannerFragment_ViewBinding implements Unbinder {
  private QrScannerFragment target;

  public QrScannerFragment_ViewBinding(QrScannerFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, naming the
    // field in the message.
    target.fragmentBase = Utils.findRequiredViewAsType(source, R.id.fragment_base, "field 'fragmentBase'", RelativeLayout.class);
    target.permissionErrorText = Utils.findRequiredViewAsType(source, R.id.permission_error_text, "field 'permissionErrorText'", TextView.class);
  }

  @Override
  public void unbind() {
    QrScannerFragment target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentBase = null;
    target.permissionErrorText = null;
  }
}
