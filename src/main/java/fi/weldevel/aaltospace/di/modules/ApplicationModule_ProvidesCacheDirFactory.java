/*
 * Resolves the File binding by asking ApplicationModule.providesCacheDir for the application's
 * cache directory. It has no dependencies, so get just forwards through provideInstance.
 */
package fi.weldevel.aaltospace.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

public final class ApplicationModule_ProvidesCacheDirFactory implements Factory<File>{
  private final ApplicationModule module;

  public ApplicationModule_ProvidesCacheDirFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public File get() {
    return provideInstance(module);
  }

  public static File provideInstance(ApplicationModule module) {
    return proxyProvidesCacheDir(module);
  }

  public static ApplicationModule_ProvidesCacheDirFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesCacheDirFactory(module);
  }

  public static File proxyProvidesCacheDir(ApplicationModule instance) {
    // If getCacheDir returned null, this check throws a NullPointerException with the message
    // rather than injecting null.
    return Preconditions.checkNotNull(
        instance.providesCacheDir(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
