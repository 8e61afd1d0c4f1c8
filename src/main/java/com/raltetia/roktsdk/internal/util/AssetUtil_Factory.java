/*
 * Supplies AssetUtil instances by pulling an Android Context from its provider each time get()
 * runs and passing it to the AssetUtil constructor.
 */
package com.raltetia.roktsdk.internal.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssetUtil_Factory implements Factory<AssetUtil> {
  private final Provider<Context> contextProvider;

  public AssetUtil_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AssetUtil get() {
    // The Context is fetched here rather than stored at construction, so each request resolves it
    // again from the provider.
    return newInstance(contextProvider.get());
  }

  public static AssetUtil_Factory create(Provider<Context> contextProvider) {
    return new AssetUtil_Factory(contextProvider);
  }

  public static AssetUtil newInstance(Context context) {
    return new AssetUtil(context);
  }
}
