/*
 * Dagger module providing a singleton-scoped String, a fixed greeting.
 */
package com.fenrelio.sdk.common;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
class StringModule
{
    @Provides
    @Singleton
    public static String provideString() {
        return "Hello production";
    }
}
