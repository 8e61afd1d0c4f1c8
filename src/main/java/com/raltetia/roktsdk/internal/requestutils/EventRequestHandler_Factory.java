/*
 * Builds EventRequestHandler instances from the API client, the scheduler source, a request
 * timeout in milliseconds, a logger and a DiagnosticsRequestHandler. get pulls a value from every
 * provider per call and hands them to newInstance, which only forwards them to the constructor in
 * the same order.
 */
package com.raltetia.roktsdk.internal.requestutils;

import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.util.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class EventRequestHandler_Factory implements Factory<EventRequestHandler> {
  private final Provider<RoktAPI> apiProvider;

  private final Provider<SchedulerProvider> schedulersProvider;

  private final Provider<Long> requestTimeoutMillisProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * The event handler receives a diagnostics handler through the same graph, so a
   * DiagnosticsRequestHandler binding must exist wherever this factory is used.
   */
  private final Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider;

  public EventRequestHandler_Factory(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<Long> requestTimeoutMillisProvider,
      Provider<Logger> loggerProvider, Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider) {
    this.apiProvider = apiProvider;
    this.schedulersProvider = schedulersProvider;
    this.requestTimeoutMillisProvider = requestTimeoutMillisProvider;
    this.loggerProvider = loggerProvider;
    this.diagnosticsHandlerProvider = diagnosticsHandlerProvider;
  }

  @Override
  public EventRequestHandler get() {
    // The timeout Long is unboxed when passed to newInstance, so a null value fails here with
    // NullPointerException before any handler exists.
    return newInstance(apiProvider.get(), schedulersProvider.get(), requestTimeoutMillisProvider.get(), loggerProvider.get(), diagnosticsHandlerProvider.get());
  }

  public static EventRequestHandler_Factory create(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<Long> requestTimeoutMillisProvider,
      Provider<Logger> loggerProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider) {
    return new EventRequestHandler_Factory(apiProvider, schedulersProvider, requestTimeoutMillisProvider, loggerProvider, diagnosticsHandlerProvider);
  }

  /**
   * Can be called directly with ready-made dependencies, bypassing the providers.
   */
  public static EventRequestHandler newInstance(RoktAPI api, SchedulerProvider schedulers,
      long requestTimeoutMillis, Logger logger, DiagnosticsRequestHandler diagnosticsHandler) {
    return new EventRequestHandler(api, schedulers, requestTimeoutMillis, logger, diagnosticsHandler);
  }
}
