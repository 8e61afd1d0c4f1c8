/*
 * Supplies PreferenceUtil objects built from a Context, which is pulled from the context provider
 * each time get() runs.
 */
package com.raltetia.roktsdk.internal.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreferenceUtil_Factory implements Factory<PreferenceUtil> {
  private final Provider<Context> contextProvider;

  public PreferenceUtil_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PreferenceUtil get() {
    return newInstance(contextProvider.get());
  }

  public static PreferenceUtil_Factory create(Provider<Context> contextProvider) {
    return new PreferenceUtil_Factory(contextProvider);
  }

  /**
   * Static path that builds a PreferenceUtil from a Context already in hand, without using the
   * provider.
   */
  public static PreferenceUtil newInstance(Context context) {
    return new PreferenceUtil(context);
  }
}
