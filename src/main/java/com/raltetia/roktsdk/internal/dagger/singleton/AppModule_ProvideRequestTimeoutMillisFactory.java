/*
 * Exposes AppModule's request timeout in milliseconds as a Long provider, calling the module on
 * every get() without caching.
 */
package com.raltetia.roktsdk.internal.dagger.singleton;

import dagger.internal.Factory;

public final class AppModule_ProvideRequestTimeoutMillisFactory implements Factory<Long> {
  private final AppModule module;

  public AppModule_ProvideRequestTimeoutMillisFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Long get() {
    return provideRequestTimeoutMillis(module);
  }

  public static AppModule_ProvideRequestTimeoutMillisFactory create(AppModule module) {
    return new AppModule_ProvideRequestTimeoutMillisFactory(module);
  }

  /**
   * Returns a primitive long, so no null check applies; get() boxes the value.
   */
  public static long provideRequestTimeoutMillis(AppModule instance) {
    return instance.provideRequestTimeoutMillis();
  }
}
