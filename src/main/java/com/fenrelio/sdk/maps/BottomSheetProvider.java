/*
 * Maps each options class to the factory that builds its bottom sheet, in one static map shared by
 * all callers. The static initializer registers five defaults. build looks up the exact runtime
 * class of the options, so a subclass of a registered options class gets null. The setter methods
 * replace single entries. restoreDefaults clears the map and re-registers the defaults, discarding
 * any factories set earlier.
 */
package com.fenrelio.sdk.maps;

import android.content.Context;

import java.util.HashMap;

/**
 * Provider of long-lived BottomSheetFactory instances
 */
public final class BottomSheetProvider {

    /**
     * Keys are exact options classes. A value can be null if a setter was given null, and build
     * then returns null.
     */
    private static HashMap<Class, BottomSheetFactory> bottomSheetFactories = new HashMap<>();

    /**
     * Each default factory returns a new sheet on every call; nothing is cached.
     */
    private static class NavigationPreviewBottomSheetFactory extends BottomSheetFactory {

        @Override
        public BottomSheet build(final Context context, final BottomSheetOptions options) {
            return new NavigationPreviewBottomSheet(context, options);
        }
    }

    private static class NavigationBottomSheetFactory extends BottomSheetFactory {

        @Override
        public BottomSheet build(final Context context, final BottomSheetOptions options) {
            return new NavigationBottomSheet(context, options);
        }
    }

    private static class SearchBottomSheetFactory extends BottomSheetFactory {

        @Override
        public BottomSheet build(final Context context, final BottomSheetOptions options) {
            return new SearchBottomSheet(context, options);
        }
    }

    private static class InfoBottomSheetFactory extends BottomSheetFactory {

        @Override
        public BottomSheet build(final Context context, final BottomSheetOptions options) {
            return new InfoBottomSheet(context, options);
        }
    }

    /**
     * Registered for SettingsBottomSheetOptions and builds a SettingsBottomSheet. That entry has
     * no setter, so only restoreDefaults sets it.
     */
    private static class ListBottomSheetFactory extends BottomSheetFactory {

        @Override
        public BottomSheet build(final Context context, final BottomSheetOptions options) {
            return new SettingsBottomSheet(context, options);
        }
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private BottomSheetProvider() {
    }

    static {
        // Fills the map once, when the class is first used.
        restoreDefaults();
    }

    static BottomSheet build(final Context context,
                             final BottomSheetOptions options) {
        // getClass() returns the runtime class, so only exact matches are found.
        BottomSheetFactory factory = bottomSheetFactories.get(options.getClass());
        return factory != null ? factory.build(context, options) : null;
    }

    public static void restoreDefaults() {
        // Clearing first removes every custom entry, including any that restoreDefaults does not
        // put back.
        bottomSheetFactories.clear();
        bottomSheetFactories.put(NavigationPreviewBottomSheetOptions.class,
                new NavigationPreviewBottomSheetFactory());
        bottomSheetFactories.put(NavigationBottomSheetOptions.class,
                new NavigationBottomSheetFactory());
        bottomSheetFactories.put(SearchBottomSheetOptions.class, new SearchBottomSheetFactory());
        bottomSheetFactories.put(InfoBottomSheetOptions.class, new InfoBottomSheetFactory());
        bottomSheetFactories.put(SettingsBottomSheetOptions.class, new ListBottomSheetFactory());
    }

    public static void setInfoBottomSheetFactory(final BottomSheetFactory factory) {
        bottomSheetFactories.put(InfoBottomSheetOptions.class, factory);
    }

    public static void setNavigationPreviewBottomSheetFactory(final BottomSheetFactory factory) {
        bottomSheetFactories.put(NavigationPreviewBottomSheetOptions.class, factory);
    }

    public static void setNavigationBottomSheetFactory(final BottomSheetFactory factory) {
        bottomSheetFactories.put(NavigationBottomSheetOptions.class, factory);
    }

    public static void setSearchBottomSheetFactory(final BottomSheetFactory factory) {
        bottomSheetFactories.put(SearchBottomSheetOptions.class, factory);
    }

}
