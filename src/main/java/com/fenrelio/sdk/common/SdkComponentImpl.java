/*
 * Dagger component that fills FenrelioClient's String and Integer fields from StringFactory and
 * IntegerFactory; instances are made through create() or its private Builder.
 */
package com.fenrelio.sdk.common;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

final class SdkComponentImpl implements SdkComponent
{
    public static SdkComponent create()
    {
        return new Builder().build();
    }

    static final class Builder
    {
        private Builder()
        {
        }

        public SdkComponent build()
        {
            return new SdkComponentImpl();
        }
    }

    private Provider<String> type1Provider;
    private Provider<Integer> type2Provider;

    private void initProviders()
    {
        // DoubleCheck caches the first value each factory produces, so every client injected by
        // this component receives the same String and Integer objects.
        type1Provider = DoubleCheck.provider(StringFactory.getInstance());
        type2Provider = DoubleCheck.provider(IntegerFactory.getInstance());
    }

    private SdkComponentImpl()
    {
        initProviders();
    }

    @Override
    public void inject(final FenrelioClient client)
    {
        injectClient(client);
    }

    private FenrelioClient injectClient(final FenrelioClient client)
    {
        ClientMembersInjector.injectType1(client, type1Provider.get());
        ClientMembersInjector.injectType2(client, type2Provider.get());
        return client;
    }
}
