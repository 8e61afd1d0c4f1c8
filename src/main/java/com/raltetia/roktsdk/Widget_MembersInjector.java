/*
 * Fills the two dependency fields of a Widget from providers supplied at construction.
 * injectMembers pulls one value from each provider per call and writes it straight into the
 * Widget's roktWidgetViewModel and widgetAnimator fields, so those fields must be reachable from
 * this package. The static inject methods let a caller set either field alone with a value it
 * already holds.
 */
package com.raltetia.roktsdk;

import com.raltetia.roktsdk.internal.util.WidgetAnimator;
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Widget_MembersInjector implements MembersInjector<Widget> {
  private final Provider<RoktWidgetViewModel> roktWidgetViewModelProvider;

  private final Provider<WidgetAnimator> widgetAnimatorProvider;

  public Widget_MembersInjector(Provider<RoktWidgetViewModel> roktWidgetViewModelProvider,
      Provider<WidgetAnimator> widgetAnimatorProvider) {
    this.roktWidgetViewModelProvider = roktWidgetViewModelProvider;
    this.widgetAnimatorProvider = widgetAnimatorProvider;
  }

  public static MembersInjector<Widget> create(
      Provider<RoktWidgetViewModel> roktWidgetViewModelProvider,
      Provider<WidgetAnimator> widgetAnimatorProvider) {
    return new Widget_MembersInjector(roktWidgetViewModelProvider, widgetAnimatorProvider);
  }

  @Override
  public void injectMembers(Widget instance) {
    // Each call asks the provider anew, so whether a Widget gets a shared or a fresh view model
    // depends on that provider.
    injectRoktWidgetViewModel(instance, roktWidgetViewModelProvider.get());
    injectWidgetAnimator(instance, widgetAnimatorProvider.get());
  }

  public static void injectRoktWidgetViewModel(Widget instance,
      RoktWidgetViewModel roktWidgetViewModel) {
    instance.roktWidgetViewModel = roktWidgetViewModel;
  }

  public static void injectWidgetAnimator(Widget instance, WidgetAnimator widgetAnimator) {
    instance.widgetAnimator = widgetAnimator;
  }
}
