/*
 * Builds DiagnosticsRequestHandler instances from four providers: the API client, the scheduler
 * source, a request timeout in milliseconds and a logger. get resolves every provider on each call
 * and passes the values to newInstance, which forwards them to the constructor, so nothing is
 * cached here.
 */
package com.raltetia.roktsdk.internal.requestutils;

import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.util.Logger;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class DiagnosticsRequestHandler_Factory implements Factory<DiagnosticsRequestHandler> {
  private final Provider<RoktAPI> apiProvider;

  private final Provider<SchedulerProvider> schedulersProvider;

  /**
   * Boxed Long provider whose value is unboxed into the long parameter of newInstance, so a null
   * from this provider throws NullPointerException inside get.
   */
  private final Provider<Long> requestTimeoutMillisProvider;

  private final Provider<Logger> loggerProvider;

  public DiagnosticsRequestHandler_Factory(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider,
      Provider<Long> requestTimeoutMillisProvider, Provider<Logger> loggerProvider) {
    this.apiProvider = apiProvider;
    this.schedulersProvider = schedulersProvider;
    this.requestTimeoutMillisProvider = requestTimeoutMillisProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public DiagnosticsRequestHandler get() {
    // Providers are resolved left to right in constructor-argument order before the handler is
    // built.
    return newInstance(apiProvider.get(), schedulersProvider.get(), requestTimeoutMillisProvider.get(), loggerProvider.get());
  }

  public static DiagnosticsRequestHandler_Factory create(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider,
      Provider<Long> requestTimeoutMillisProvider, Provider<Logger> loggerProvider) {
    return new DiagnosticsRequestHandler_Factory(apiProvider, schedulersProvider, requestTimeoutMillisProvider, loggerProvider);
  }

  public static DiagnosticsRequestHandler newInstance(RoktAPI api,
      SchedulerProvider schedulers, long requestTimeoutMillis, Logger logger) {
    return new DiagnosticsRequestHandler(api, schedulers, requestTimeoutMillis, logger);
  }
}
