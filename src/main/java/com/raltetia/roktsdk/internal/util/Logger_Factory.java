/*
 * Creates a Logger configured by a boolean debug flag, which is read from its provider on every
 * get() call.
 */
package com.raltetia.roktsdk.internal.util;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Logger_Factory implements Factory<Logger> {
  private final Provider<Boolean> debugBuildProvider;

  public Logger_Factory(Provider<Boolean> debugBuildProvider) {
    this.debugBuildProvider = debugBuildProvider;
  }

  @Override
  public Logger get() {
    return newInstance(debugBuildProvider.get());
  }

  public static Logger_Factory create(Provider<Boolean> debugBuildProvider) {
    return new Logger_Factory(debugBuildProvider);
  }

  /**
   * The provider yields a boxed Boolean that is unboxed on the way into this method; a null from
   * the provider throws NullPointerException before any Logger is created.
   */
  public static Logger newInstance(boolean debugBuild) {
    return new Logger(debugBuild);
  }
}
