/*
 * Builds a NavigationManager from an Activity, a Logger and an execute id string. Each comes from
 * its own provider when get() is called, so every NavigationManager receives whatever those
 * providers return at that moment.
 */
package com.raltetia.roktsdk.internal.util;

import android.app.Activity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NavigationManager_Factory implements Factory<NavigationManager> {
  private final Provider<Activity> activityProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<String> executeIdProvider;

  public NavigationManager_Factory(Provider<Activity> activityProvider,
      Provider<Logger> loggerProvider, Provider<String> executeIdProvider) {
    this.activityProvider = activityProvider;
    this.loggerProvider = loggerProvider;
    this.executeIdProvider = executeIdProvider;
  }

  @Override
  public NavigationManager get() {
    return newInstance(activityProvider.get(), loggerProvider.get(), executeIdProvider.get());
  }

  public static NavigationManager_Factory create(Provider<Activity> activityProvider,
      Provider<Logger> loggerProvider, Provider<String> executeIdProvider) {
    return new NavigationManager_Factory(activityProvider, loggerProvider, executeIdProvider);
  }

  /**
   * Argument order is fixed by the NavigationManager constructor, and executeId is the only String
   * parameter, so it cannot be swapped with the others without a type error.
   */
  public static NavigationManager newInstance(Activity activity, Logger logger, String executeId) {
    return new NavigationManager(activity, logger, executeId);
  }
}
