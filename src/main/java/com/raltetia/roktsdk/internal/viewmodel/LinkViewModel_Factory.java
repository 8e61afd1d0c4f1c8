/*
 * Builds a LinkViewModel from a navigation manager, a diagnostics request handler and a session id
 * string. get() resolves the three providers in that order and passes the results to newInstance,
 * which invokes the LinkViewModel constructor.
 */
package com.raltetia.roktsdk.internal.viewmodel;

import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler;
import com.raltetia.roktsdk.internal.util.NavigationManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LinkViewModel_Factory implements Factory<LinkViewModel> {
  private final Provider<NavigationManager> navigationManagerProvider;

  private final Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider;

  /**
   * The session id is taken from a String provider at get() time, not when the factory is created,
   * so a later get() can see a different value.
   */
  private final Provider<String> sessionIdProvider;

  public LinkViewModel_Factory(Provider<NavigationManager> navigationManagerProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<String> sessionIdProvider) {
    this.navigationManagerProvider = navigationManagerProvider;
    this.diagnosticsRequestHandlerProvider = diagnosticsRequestHandlerProvider;
    this.sessionIdProvider = sessionIdProvider;
  }

  @Override
  public LinkViewModel get() {
    // Each call yields a fresh LinkViewModel, and the providers are queried again every time.
    return newInstance(navigationManagerProvider.get(), diagnosticsRequestHandlerProvider.get(), sessionIdProvider.get());
  }

  public static LinkViewModel_Factory create(Provider<NavigationManager> navigationManagerProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<String> sessionIdProvider) {
    return new LinkViewModel_Factory(navigationManagerProvider, diagnosticsRequestHandlerProvider, sessionIdProvider);
  }

  public static LinkViewModel newInstance(NavigationManager navigationManager,
      DiagnosticsRequestHandler diagnosticsRequestHandler, String sessionId) {
    return new LinkViewModel(navigationManager, diagnosticsRequestHandler, sessionId);
  }
}
