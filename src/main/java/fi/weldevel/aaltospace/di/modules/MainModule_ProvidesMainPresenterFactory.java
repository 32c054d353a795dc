/*
 * Supplies a MainPresenter on demand by pulling six collaborators from their providers and handing
 * them to MainModule.providesMainPresenter. get() delegates to the static provideInstance, which
 * resolves every provider and then calls proxyProvidesMainPresenter, where the result is checked
 * for null. The static create and proxy methods let a caller either hold a reusable factory or
 * build a presenter directly from values it has already resolved. The factory keeps no presenter
 * of its own, so every get() asks each provider again and calls the module method again.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.MainPresenter;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.oblenex.OblenexAdapter;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;

import javax.inject.Provider;

/**
 * All seven fields are final and set once in the constructor, so the same factory can be called
 * repeatedly without its inputs changing.
 */
public final class MainModule_ProvidesMainPresenterFactory implements Factory<MainPresenter> {
    /**
     * Receiver of providesMainPresenter, the method that actually constructs the presenter;
     * proxyProvidesMainPresenter calls it.
     */
    private final MainModule module;

    private final Provider<SessionStore> sessionStoreProvider;

    private final Provider<DataStore> dataStoreProvider;

    private final Provider<IRealService> serviceProvider;

    private final Provider<Intercom> intercomProvider;

    /**
     * Yields the DataProvider passed as the fifth argument to providesMainPresenter.
     */
    private final Provider<DataProvider> providerProvider;

    private final Provider<OblenexAdapter> oblenexAdapterProvider;

    /**
     * Only stores the module and provider references without calling any of them, so no dependency
     * is built until get() runs.
     */
    public MainModule_ProvidesMainPresenterFactory(MainModule module,
                                                   Provider<SessionStore> sessionStoreProvider,
                                                   Provider<DataStore> dataStoreProvider,
                                                   Provider<IRealService> serviceProvider,
                                                   Provider<Intercom> intercomProvider,
                                                   Provider<DataProvider> providerProvider,
                                                   Provider<OblenexAdapter> oblenexAdapterProvider) {
        this.module = module;
        this.sessionStoreProvider = sessionStoreProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.serviceProvider = serviceProvider;
        this.intercomProvider = intercomProvider;
        this.providerProvider = providerProvider;
        this.oblenexAdapterProvider = oblenexAdapterProvider;
    }

    /**
     * Builds a new presenter on every call, because nothing is cached here: two calls mean two
     * rounds of provider lookups and two providesMainPresenter invocations.
     */
    @Override
    public MainPresenter get() {
        return provideInstance(module, sessionStoreProvider, dataStoreProvider, serviceProvider, intercomProvider, providerProvider, oblenexAdapterProvider);
    }

    /**
     * Static so that code holding only the module and providers can build a presenter without
     * creating a factory; it resolves each provider and forwards the values to the proxy.
     */
    public static MainPresenter provideInstance(MainModule module,
                                                Provider<SessionStore> sessionStoreProvider,
                                                Provider<DataStore> dataStoreProvider,
                                                Provider<IRealService> serviceProvider,
                                                Provider<Intercom> intercomProvider,
                                                Provider<DataProvider> providerProvider,
                                                Provider<OblenexAdapter> oblenexAdapterProvider) {
        // Dependencies are resolved in parameter order, from the session store to the Oblenex
        // adapter. If any provider throws, the module method is never called.
        return proxyProvidesMainPresenter(module,
                sessionStoreProvider.get(),
                dataStoreProvider.get(),
                serviceProvider.get(),
                intercomProvider.get(),
                providerProvider.get(),
                oblenexAdapterProvider.get());
    }

    /**
     * Does no validation, so a null module or provider is only noticed when get() dereferences it.
     */
    public static MainModule_ProvidesMainPresenterFactory create(MainModule module,
                                                                 Provider<SessionStore> sessionStoreProvider,
                                                                 Provider<DataStore> dataStoreProvider,
                                                                 Provider<IRealService> serviceProvider,
                                                                 Provider<Intercom> intercomProvider,
                                                                 Provider<DataProvider> providerProvider,
                                                                 Provider<OblenexAdapter> oblenexAdapterProvider) {
        return new MainModule_ProvidesMainPresenterFactory(module, sessionStoreProvider, dataStoreProvider, serviceProvider, intercomProvider, providerProvider, oblenexAdapterProvider);
    }

    /**
     * Runs the module method on values that are already resolved and rejects a null result:
     * Preconditions.checkNotNull throws a NullPointerException with the given message rather than
     * letting null reach the caller.
     */
    public static MainPresenter proxyProvidesMainPresenter(MainModule instance,
                                                           SessionStore sessionStore,
                                                           DataStore dataStore,
                                                           IRealService service,
                                                           Intercom intercom,
                                                           DataProvider provider,
                                                           OblenexAdapter oblenexAdapter) {
        return Preconditions.checkNotNull(instance.providesMainPresenter(sessionStore,
                        dataStore,
                        service,
                        intercom,
                        provider,
                        oblenexAdapter),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
