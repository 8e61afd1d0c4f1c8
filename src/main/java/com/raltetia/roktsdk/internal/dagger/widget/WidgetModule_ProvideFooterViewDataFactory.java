/*
 * Derives FooterViewData by handing the placement view data to the WidgetModule, and throws
 * NullPointerException if the module returns null.
 */
package com.raltetia.roktsdk.internal.dagger.widget;

import com.raltetia.roktsdk.internal.viewdata.FooterViewData;
import com.raltetia.roktsdk.internal.viewdata.PlacementViewData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WidgetModule_ProvideFooterViewDataFactory implements Factory<FooterViewData> {
  private final WidgetModule module;

  private final Provider<PlacementViewData> placementViewDataProvider;

  public WidgetModule_ProvideFooterViewDataFactory(WidgetModule module,
      Provider<PlacementViewData> placementViewDataProvider) {
    this.module = module;
    this.placementViewDataProvider = placementViewDataProvider;
  }

  // The placement view data is fetched from its provider on each call. In the widget component
  // that provider is cached, so every footer built there starts from the same placement data.
  @Override
  public FooterViewData get() {
    return provideFooterViewData(module, placementViewDataProvider.get());
  }

  public static WidgetModule_ProvideFooterViewDataFactory create(WidgetModule module,
      Provider<PlacementViewData> placementViewDataProvider) {
    return new WidgetModule_ProvideFooterViewDataFactory(module, placementViewDataProvider);
  }

  public static FooterViewData provideFooterViewData(WidgetModule instance,
      PlacementViewData placementViewData) {
    return Preconditions.checkNotNullFromProvides(instance.provideFooterViewData(placementViewData));
  }
}
