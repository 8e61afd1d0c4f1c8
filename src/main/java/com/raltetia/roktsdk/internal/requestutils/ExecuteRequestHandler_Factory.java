/*
 * Builds ExecuteRequestHandler instances from nine dependencies: the API client, the scheduler
 * source, InitStatus, ApplicationStateRepository, a logger, an Android Context, PreferenceUtil,
 * and both the diagnostics and event request handlers. get fetches one value from each provider in
 * constructor order and passes them to newInstance, which forwards them unchanged. The
 * constructor, create, get and newInstance all list the arguments in the same order, so adding or
 * reordering a dependency means changing all four together.
 */
package com.raltetia.roktsdk.internal.requestutils;

import android.content.Context;

import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.util.Logger;
import com.raltetia.roktsdk.internal.util.PreferenceUtil;
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class ExecuteRequestHandler_Factory implements Factory<ExecuteRequestHandler> {
  private final Provider<RoktAPI> apiProvider;

  private final Provider<SchedulerProvider> schedulersProvider;

  /**
   * InitRequestHandler_Factory also takes an InitStatus. InitStatus_Factory.get builds a new one
   * on each call, so whether both handlers share one object is decided by how the binding is
   * scoped, not here.
   */
  private final Provider<InitStatus> initStatusProvider;

  private final Provider<ApplicationStateRepository> applicationStateRepositoryProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * The Context is held only through its provider and fetched when get runs, so this factory keeps
   * no Context reference of its own.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PreferenceUtil> preferenceUtilProvider;

  private final Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider;

  private final Provider<EventRequestHandler> eventRequestHandlerProvider;

  public ExecuteRequestHandler_Factory(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<InitStatus> initStatusProvider,
      Provider<ApplicationStateRepository> applicationStateRepositoryProvider,
      Provider<Logger> loggerProvider, Provider<Context> contextProvider,
      Provider<PreferenceUtil> preferenceUtilProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider,
      Provider<EventRequestHandler> eventRequestHandlerProvider) {
    this.apiProvider = apiProvider;
    this.schedulersProvider = schedulersProvider;
    this.initStatusProvider = initStatusProvider;
    this.applicationStateRepositoryProvider = applicationStateRepositoryProvider;
    this.loggerProvider = loggerProvider;
    this.contextProvider = contextProvider;
    this.preferenceUtilProvider = preferenceUtilProvider;
    this.diagnosticsHandlerProvider = diagnosticsHandlerProvider;
    this.eventRequestHandlerProvider = eventRequestHandlerProvider;
  }

  @Override
  public ExecuteRequestHandler get() {
    // Nine provider calls run per get, and a provider that throws aborts the build, so no handler
    // is returned.
    return newInstance(apiProvider.get(), schedulersProvider.get(), initStatusProvider.get(), applicationStateRepositoryProvider.get(), loggerProvider.get(), contextProvider.get(), preferenceUtilProvider.get(), diagnosticsHandlerProvider.get(), eventRequestHandlerProvider.get());
  }

  public static ExecuteRequestHandler_Factory create(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<InitStatus> initStatusProvider,
      Provider<ApplicationStateRepository> applicationStateRepositoryProvider,
      Provider<Logger> loggerProvider, Provider<Context> contextProvider,
      Provider<PreferenceUtil> preferenceUtilProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsHandlerProvider,
      Provider<EventRequestHandler> eventRequestHandlerProvider) {
    return new ExecuteRequestHandler_Factory(apiProvider, schedulersProvider, initStatusProvider, applicationStateRepositoryProvider, loggerProvider, contextProvider, preferenceUtilProvider, diagnosticsHandlerProvider, eventRequestHandlerProvider);
  }

  /**
   * Takes already-resolved dependencies, letting callers build a handler without any providers.
   */
  public static ExecuteRequestHandler newInstance(RoktAPI api, SchedulerProvider schedulers,
      InitStatus initStatus, ApplicationStateRepository applicationStateRepository, Logger logger,
      Context context, PreferenceUtil preferenceUtil,
      DiagnosticsRequestHandler diagnosticsHandler, EventRequestHandler eventRequestHandler) {
    return new ExecuteRequestHandler(api, schedulers, initStatus, applicationStateRepository, logger, context, preferenceUtil, diagnosticsHandler, eventRequestHandler);
  }
}
