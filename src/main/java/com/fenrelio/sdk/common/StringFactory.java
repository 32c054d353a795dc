/*
 * Supplies the string from StringModule through a lazily created singleton factory, rejecting null
 * with a descriptive error.
 */
package com.fenrelio.sdk.common;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StringFactory implements Factory<String>
{
    private static final class StringHolder
    {
        /**
         * Created on the first getInstance call through the holder idiom.
         */
        private static final StringFactory instance = new StringFactory();
    }

    public static StringFactory getInstance() {
        return StringHolder.instance;
    }

    public static String provideValue() {
        return Preconditions.checkNotNull(StringModule.provideString(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideValue();
    }
}
