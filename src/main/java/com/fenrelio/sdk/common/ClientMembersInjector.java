/*
 * Copies an injected String and Integer into a FenrelioClient's type1 and type2 fields;
 * SdkComponentImpl calls the two static setters with values taken from its providers.
 */
package com.fenrelio.sdk.common;

import dagger.MembersInjector;

public final class ClientMembersInjector implements MembersInjector<FenrelioClient>
{
    @Override
    public void injectMembers(final FenrelioClient client)
    {
        injectType1(client, client.type1);
        injectType2(client, client.type2);
    }

    public static void injectType1(final FenrelioClient client, final String component)
    {
        client.type1 = component;
    }

    public static void injectType2(final FenrelioClient client, final Integer integer)
    {
        client.type2 = integer;
    }
}
