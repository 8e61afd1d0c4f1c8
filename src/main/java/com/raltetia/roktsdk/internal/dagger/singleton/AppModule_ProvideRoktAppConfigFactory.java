/*
 * Supplies the RoktAppConfig from AppModule on each call; DaggerAppComponent calls the static
 * method directly, so every getRoktAppConfig() reaches the module again.
 */
package com.raltetia.roktsdk.internal.dagger.singleton;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideRoktAppConfigFactory implements Factory<RoktAppConfig> {
  private final AppModule module;

  public AppModule_ProvideRoktAppConfigFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public RoktAppConfig get() {
    return provideRoktAppConfig(module);
  }

  public static AppModule_ProvideRoktAppConfigFactory create(AppModule module) {
    return new AppModule_ProvideRoktAppConfigFactory(module);
  }

  public static RoktAppConfig provideRoktAppConfig(AppModule instance) {
    // A null config from the module becomes a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(instance.provideRoktAppConfig());
  }
}
