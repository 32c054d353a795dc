/*
 * Supplies the request-rewriting Interceptor from NetworkModule.provideCacheInterceptor and throws
 * a NullPointerException if that method returns null. It needs no other providers, so get(),
 * provideInstance and the proxy differ only in whether a factory object is used. Each get()
 * returns a new lambda.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Interceptor;

public final class NetworkModule_ProvideCacheInterceptorFactory implements Factory<Interceptor> {
    private final NetworkModule module;

    public NetworkModule_ProvideCacheInterceptorFactory(NetworkModule module) {
        this.module = module;
    }

    @Override
    public Interceptor get() {
        return provideInstance(module);
    }

    public static Interceptor provideInstance(NetworkModule module) {
        return proxyProvideCacheInterceptor(module);
    }

    public static NetworkModule_ProvideCacheInterceptorFactory create(NetworkModule module) {
        return new NetworkModule_ProvideCacheInterceptorFactory(module);
    }

    public static Interceptor proxyProvideCacheInterceptor(NetworkModule instance) {
        return Preconditions.checkNotNull(instance.provideCacheInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
