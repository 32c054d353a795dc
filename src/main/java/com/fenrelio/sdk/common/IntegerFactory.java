/*
 * Supplies the integer from IntegerModule through a lazily created singleton factory, rejecting
 * null with a descriptive error.
 */
package com.fenrelio.sdk.common;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class IntegerFactory implements Factory<Integer>
{
    private static final class IntegerHolder
    {
        /**
         * The holder class defers creating the instance until getInstance is first called.
         */
        private static final IntegerFactory instance = new IntegerFactory();
    }

    public static IntegerFactory getInstance() {
        return IntegerHolder.instance;
    }

    public static Integer provideValue() {
        return Preconditions.checkNotNull(IntegerModule.provideInteger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Integer get() {
        return provideValue();
    }
}
