/*
 * Produces the Rokt.RoktEventCallback for a placement by passing the current PlacementStateBag to
 * the WidgetModule.
 */
package com.raltetia.roktsdk.internal.dagger.widget;

import com.raltetia.roktsdk.Rokt;
import com.raltetia.roktsdk.internal.widget.PlacementStateBag;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WidgetModule_ProvideRoktEventCallbackFactory implements Factory<Rokt.RoktEventCallback> {
  private final WidgetModule module;

  private final Provider<PlacementStateBag> placementStateBagProvider;

  public WidgetModule_ProvideRoktEventCallbackFactory(WidgetModule module,
      Provider<PlacementStateBag> placementStateBagProvider) {
    this.module = module;
    this.placementStateBagProvider = placementStateBagProvider;
  }

  // The bag is fetched through its provider on each call. In the widget component both the bag and
  // this callback are cached.
  @Override
  public Rokt.RoktEventCallback get() {
    return provideRoktEventCallback(module, placementStateBagProvider.get());
  }

  public static WidgetModule_ProvideRoktEventCallbackFactory create(WidgetModule module,
      Provider<PlacementStateBag> placementStateBagProvider) {
    return new WidgetModule_ProvideRoktEventCallbackFactory(module, placementStateBagProvider);
  }

  // No null check is made, so a null returned by the module is passed on unchanged.
  public static Rokt.RoktEventCallback provideRoktEventCallback(WidgetModule instance,
      PlacementStateBag placementStateBag) {
    return instance.provideRoktEventCallback(placementStateBag);
  }
}
