/*
 * Supplies a Picasso instance to the Dagger graph by calling ApplicationModule.providesPicasso,
 * which needs no other dependency. Every get() goes through provideInstance and the proxy method,
 * asking the module again each time.
 */
package fi.weldevel.aaltospace.di.modules;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidesPicassoFactory implements Factory<Picasso> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidesPicassoFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Picasso get() {
    return provideInstance(module);
  }

  public static Picasso provideInstance(ApplicationModule module) {
    return proxyProvidesPicasso(module);
  }

  public static ApplicationModule_ProvidesPicassoFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidesPicassoFactory(module);
  }

  public static Picasso proxyProvidesPicasso(ApplicationModule instance) {
    // Rejects a null Picasso from the module with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.providesPicasso(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
