/*
 * Assembles the widget view model from nine inputs: placement view data, application state
 * repository, footer view model, view error handler, widget event handler, diagnostics handler,
 * placement view callback, navigation manager and an event callback. The factory holds one
 * provider per input and resolves all of them in get(), in constructor order, before calling
 * newInstance. Because the footer view model also arrives through a provider, one get() here can
 * cascade into building that footer model and its own dependencies.
 */
package com.raltetia.roktsdk.internal.viewmodel;

import com.raltetia.roktsdk.Rokt;
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.PlacementViewCallBack;
import com.raltetia.roktsdk.internal.requestutils.WidgetEventHandler;
import com.raltetia.roktsdk.internal.util.NavigationManager;
import com.raltetia.roktsdk.internal.util.ViewErrorHandler;
import com.raltetia.roktsdk.internal.viewdata.PlacementViewData;
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoktWidgetViewModel_Factory implements Factory<RoktWidgetViewModel> {
  private final Provider<PlacementViewData> placementViewDataProvider;

  private final Provider<ApplicationStateRepository> applicationStateRepositoryProvider;

  /**
   * Resolved once per get(); if this provider is a FooterViewModel_Factory, each widget view model
   * receives its own newly built footer model.
   */
  private final Provider<FooterViewModel> footerViewModelProvider;

  private final Provider<ViewErrorHandler> viewErrorHandlerProvider;

  private final Provider<WidgetEventHandler> eventHandlerProvider;

  private final Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider;

  private final Provider<PlacementViewCallBack> placementViewCallBackProvider;

  private final Provider<NavigationManager> navigationManagerProvider;

  /**
   * Provider for the nested event callback type; its value is passed unchanged as the last
   * constructor argument.
   */
  private final Provider<Rokt.RoktEventCallback> roktEventCallbackProvider;

  /**
   * Stores the providers without calling them, so the factory can exist before placement data,
   * callbacks or Activity-bound objects are available.
   */
  public RoktWidgetViewModel_Factory(Provider<PlacementViewData> placementViewDataProvider,
      Provider<ApplicationStateRepository> applicationStateRepositoryProvider,
      Provider<FooterViewModel> footerViewModelProvider,
      Provider<ViewErrorHandler> viewErrorHandlerProvider,
      Provider<WidgetEventHandler> eventHandlerProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<PlacementViewCallBack> placementViewCallBackProvider,
      Provider<NavigationManager> navigationManagerProvider,
      Provider<Rokt.RoktEventCallback> roktEventCallbackProvider) {
    this.placementViewDataProvider = placementViewDataProvider;
    this.applicationStateRepositoryProvider = applicationStateRepositoryProvider;
    this.footerViewModelProvider = footerViewModelProvider;
    this.viewErrorHandlerProvider = viewErrorHandlerProvider;
    this.eventHandlerProvider = eventHandlerProvider;
    this.diagnosticsRequestHandlerProvider = diagnosticsRequestHandlerProvider;
    this.placementViewCallBackProvider = placementViewCallBackProvider;
    this.navigationManagerProvider = navigationManagerProvider;
    this.roktEventCallbackProvider = roktEventCallbackProvider;
  }

  @Override
  public RoktWidgetViewModel get() {
    // All nine providers are queried left to right before construction; an exception from any of
    // them aborts creation, and the remaining providers are never queried.
    return newInstance(placementViewDataProvider.get(), applicationStateRepositoryProvider.get(), footerViewModelProvider.get(), viewErrorHandlerProvider.get(), eventHandlerProvider.get(), diagnosticsRequestHandlerProvider.get(), placementViewCallBackProvider.get(), navigationManagerProvider.get(), roktEventCallbackProvider.get());
  }

  public static RoktWidgetViewModel_Factory create(
      Provider<PlacementViewData> placementViewDataProvider,
      Provider<ApplicationStateRepository> applicationStateRepositoryProvider,
      Provider<FooterViewModel> footerViewModelProvider,
      Provider<ViewErrorHandler> viewErrorHandlerProvider,
      Provider<WidgetEventHandler> eventHandlerProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<PlacementViewCallBack> placementViewCallBackProvider,
      Provider<NavigationManager> navigationManagerProvider,
      Provider<Rokt.RoktEventCallback> roktEventCallbackProvider) {
    return new RoktWidgetViewModel_Factory(placementViewDataProvider, applicationStateRepositoryProvider, footerViewModelProvider, viewErrorHandlerProvider, eventHandlerProvider, diagnosticsRequestHandlerProvider, placementViewCallBackProvider, navigationManagerProvider, roktEventCallbackProvider);
  }

  /**
   * Static constructor path for callers that already hold all nine objects; the parameter order
   * mirrors the RoktWidgetViewModel constructor exactly.
   */
  public static RoktWidgetViewModel newInstance(PlacementViewData placementViewData,
      ApplicationStateRepository applicationStateRepository, FooterViewModel footerViewModel,
      ViewErrorHandler viewErrorHandler, WidgetEventHandler eventHandler,
      DiagnosticsRequestHandler diagnosticsRequestHandler,
      PlacementViewCallBack placementViewCallBack, NavigationManager navigationManager,
      Rokt.RoktEventCallback roktEventCallback) {
    return new RoktWidgetViewModel(placementViewData, applicationStateRepository, footerViewModel, viewErrorHandler, eventHandler, diagnosticsRequestHandler, placementViewCallBack, navigationManager, roktEventCallback);
  }
}
