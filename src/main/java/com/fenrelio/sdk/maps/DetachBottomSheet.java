/*
 * Bottom sheet whose back press detaches it through the options' callback and counts as handled;
 * with no callback the press is left unhandled.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;

final class DetachBottomSheet extends BottomSheet {
    private final BottomSheetOptions options;

    public DetachBottomSheet(Context context, BottomSheetOptions options) {
        super(context, options);
        this.options = options;
    }

    @Override
    public boolean onBackPressed() {
        if (options.getCallback() != null) {
            options.getCallback().detach();
            return true;
        }

        return false;
    }
}
