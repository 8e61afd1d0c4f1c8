/*
 * Produces ViewErrorHandler instances from a diagnostics request handler and a session id string.
 * Both providers are held from construction and are queried together in get(): the diagnostics
 * handler first, then the session id.
 */
package com.raltetia.roktsdk.internal.util;

import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ViewErrorHandler_Factory implements Factory<ViewErrorHandler> {
  private final Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider;

  /**
   * A plain String provider whose value is chosen by the graph binding; this factory passes
   * whatever it returns straight to the constructor, unchecked.
   */
  private final Provider<String> sessionIdProvider;

  public ViewErrorHandler_Factory(
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<String> sessionIdProvider) {
    this.diagnosticsRequestHandlerProvider = diagnosticsRequestHandlerProvider;
    this.sessionIdProvider = sessionIdProvider;
  }

  @Override
  public ViewErrorHandler get() {
    return newInstance(diagnosticsRequestHandlerProvider.get(), sessionIdProvider.get());
  }

  public static ViewErrorHandler_Factory create(
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<String> sessionIdProvider) {
    return new ViewErrorHandler_Factory(diagnosticsRequestHandlerProvider, sessionIdProvider);
  }

  /**
   * Takes the handler before the session id, matching the ViewErrorHandler constructor, and does
   * no validation of either value.
   */
  public static ViewErrorHandler newInstance(
      DiagnosticsRequestHandler diagnosticsRequestHandler, String sessionId) {
    return new ViewErrorHandler(diagnosticsRequestHandler, sessionId);
  }
}
