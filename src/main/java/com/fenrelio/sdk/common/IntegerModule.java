/*
 * Dagger module providing a singleton-scoped Integer that is always 1.
 */
package com.fenrelio.sdk.common;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
class IntegerModule
{
    @Provides
    @Singleton
    public static Integer provideInteger() {
        return 1;
    }
}
