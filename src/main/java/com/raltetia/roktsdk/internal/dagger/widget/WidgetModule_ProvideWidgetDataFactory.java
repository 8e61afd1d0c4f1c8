/*
 * Supplies PlacementViewData by delegating to WidgetModule.provideWidgetData and feeding it a
 * PlacementStateBag taken from the stored provider each time get runs. create builds the factory
 * from the module and the provider. The static provideWidgetData can be called directly when a bag
 * is already in hand.
 */
package com.raltetia.roktsdk.internal.dagger.widget;

import com.raltetia.roktsdk.internal.viewdata.PlacementViewData;
import com.raltetia.roktsdk.internal.widget.PlacementStateBag;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class WidgetModule_ProvideWidgetDataFactory implements Factory<PlacementViewData> {
  private final WidgetModule module;

  private final Provider<PlacementStateBag> placementStateBagProvider;

  public WidgetModule_ProvideWidgetDataFactory(WidgetModule module,
      Provider<PlacementStateBag> placementStateBagProvider) {
    this.module = module;
    this.placementStateBagProvider = placementStateBagProvider;
  }

  @Override
  public PlacementViewData get() {
    return provideWidgetData(module, placementStateBagProvider.get());
  }

  public static WidgetModule_ProvideWidgetDataFactory create(WidgetModule module,
      Provider<PlacementStateBag> placementStateBagProvider) {
    return new WidgetModule_ProvideWidgetDataFactory(module, placementStateBagProvider);
  }

  public static PlacementViewData provideWidgetData(WidgetModule instance,
      PlacementStateBag placementStateBag) {
    // checkNotNullFromProvides throws if the module method returns null, so a null
    // PlacementViewData never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideWidgetData(placementStateBag));
  }
}
