/*
 * Supplies the base URL string by asking AppModule each time get() is called; nothing is cached
 * here.
 */
package com.raltetia.roktsdk.internal.dagger.singleton;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideBaseUrlFactory implements Factory<String> {
  private final AppModule module;

  public AppModule_ProvideBaseUrlFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideBaseUrl(module);
  }

  public static AppModule_ProvideBaseUrlFactory create(AppModule module) {
    return new AppModule_ProvideBaseUrlFactory(module);
  }

  public static String provideBaseUrl(AppModule instance) {
    // A null from the module is rejected with a NullPointerException instead of reaching the
    // network setup.
    return Preconditions.checkNotNullFromProvides(instance.provideBaseUrl());
  }
}
