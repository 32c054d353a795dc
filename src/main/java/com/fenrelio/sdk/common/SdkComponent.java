package com.fenrelio.sdk.common;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Dagger component built from the string and integer modules. It fills FenrelioClient's fields.
 */
@Singleton
@Component(
    modules = {
        StringModule.class,
        IntegerModule.class
    }
)
interface SdkComponent
{
    void inject(FenrelioClient client);
}
