/*
 * Wires a FooterViewModel from footer view data, a navigation manager and a view error handler.
 * The three providers are captured when the factory is built and resolved only inside get(), in
 * the order view data, navigation manager, error handler. Each resulting FooterViewModel therefore
 * receives whatever those providers return at the moment of the call.
 */
package com.raltetia.roktsdk.internal.viewmodel;

import com.raltetia.roktsdk.internal.util.NavigationManager;
import com.raltetia.roktsdk.internal.util.ViewErrorHandler;
import com.raltetia.roktsdk.internal.viewdata.FooterViewData;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FooterViewModel_Factory implements Factory<FooterViewModel> {
  private final Provider<FooterViewData> footerViewDataProvider;

  private final Provider<NavigationManager> navigationManagerProvider;

  private final Provider<ViewErrorHandler> viewErrorHandlerProvider;

  public FooterViewModel_Factory(Provider<FooterViewData> footerViewDataProvider,
      Provider<NavigationManager> navigationManagerProvider,
      Provider<ViewErrorHandler> viewErrorHandlerProvider) {
    this.footerViewDataProvider = footerViewDataProvider;
    this.navigationManagerProvider = navigationManagerProvider;
    this.viewErrorHandlerProvider = viewErrorHandlerProvider;
  }

  @Override
  public FooterViewModel get() {
    // Every call builds a new FooterViewModel; whether its three inputs are shared across calls
    // depends only on the providers passed in.
    return newInstance(footerViewDataProvider.get(), navigationManagerProvider.get(), viewErrorHandlerProvider.get());
  }

  public static FooterViewModel_Factory create(Provider<FooterViewData> footerViewDataProvider,
      Provider<NavigationManager> navigationManagerProvider,
      Provider<ViewErrorHandler> viewErrorHandlerProvider) {
    return new FooterViewModel_Factory(footerViewDataProvider, navigationManagerProvider, viewErrorHandlerProvider);
  }

  /**
   * Constructor path for arguments that are already resolved; the order must follow the
   * FooterViewModel constructor.
   */
  public static FooterViewModel newInstance(FooterViewData footerViewData,
      NavigationManager navigationManager, ViewErrorHandler viewErrorHandler) {
    return new FooterViewModel(footerViewData, navigationManager, viewErrorHandler);
  }
}
