/*
 * Connects MapModule.providesFenrelioClient to Dagger's Factory interface. The module instance is
 * the only state kept.
 */
package fi.weldevel.aaltospace.map;

import com.fenrelio.sdk.common.FenrelioClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Takes no dependencies. Every get() calls providesFenrelioClient again.
 */
public final class MapModule_ProvidesFenrelioClientFactory implements Factory<FenrelioClient> {
  private final MapModule module;

  public MapModule_ProvidesFenrelioClientFactory(MapModule module) {
    this.module = module;
  }

  @Override
  public FenrelioClient get() {
    return provideInstance(module);
  }

  /**
   * Static entry point, so the client can be obtained from a module without building a factory.
   */
  public static FenrelioClient provideInstance(MapModule module) {
    return proxyProvidesFenrelioClient(module);
  }

  public static MapModule_ProvidesFenrelioClientFactory create(MapModule module) {
    return new MapModule_ProvidesFenrelioClientFactory(module);
  }

  public static FenrelioClient proxyProvidesFenrelioClient(MapModule instance) {
    // Preconditions.checkNotNull throws NullPointerException with this message when the module
    // returns null.
    return Preconditions.checkNotNull(instance.providesFenrelioClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
