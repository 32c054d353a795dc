/*
 * Options for the settings bottom sheet, adding a settings-enabled flag that defaults to true and
 * a detach callback; getThis returns this so the base class's chained setters yield this subtype.
 */
package com.fenrelio.sdk.maps;

class SettingsBottomSheetOptions extends BottomSheetOptions<SettingsBottomSheetOptions> {
    private boolean settingsEnabled = true;
    private BottomSheet.OnDetachCallback onDetachCallback;

    public SettingsBottomSheetOptions setSettingsEnabled(boolean settingsEnabled) {
        this.settingsEnabled = settingsEnabled;
        return getThis();
    }

    public boolean isSettingsEnabled() {
        return settingsEnabled;
    }

    public BottomSheet.OnDetachCallback getOnDetachCallback() {
        return onDetachCallback;
    }

    @Override
    protected SettingsBottomSheetOptions getThis() {
        return this;
    }
}
