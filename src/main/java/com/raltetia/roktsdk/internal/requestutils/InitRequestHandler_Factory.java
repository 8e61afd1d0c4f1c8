/*
 * Builds InitRequestHandler instances from eight dependencies: the API client, the scheduler
 * source, PreferenceUtil, a logger, an Android Context, DiagnosticsRequestHandler, FontManager and
 * InitStatus. get resolves each provider on every call, in constructor order, and forwards the
 * values through newInstance to the constructor. create and the public constructor are equivalent
 * ways to build the factory. newInstance skips providers entirely for callers that already hold
 * the values.
 */
package com.raltetia.roktsdk.internal.requestutils;

import android.content.Context;

import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.util.FontManager;
import com.raltetia.roktsdk.internal.util.Logger;
import com.raltetia.roktsdk.internal.util.PreferenceUtil;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class InitRequestHandler_Factory implements Factory<InitRequestHandler> {
  private final Provider<RoktAPI> apiProvider;

  private final Provider<SchedulerProvider> schedulersProvider;

  /**
   * Named preferenceProvider, but it supplies a PreferenceUtil, the same type that
   * ExecuteRequestHandler_Factory takes as preferenceUtilProvider.
   */
  private final Provider<PreferenceUtil> preferenceProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider;

  private final Provider<FontManager> fontManagerProvider;

  /**
   * InitStatus is the last argument in every signature here, whereas in
   * ExecuteRequestHandler_Factory it comes third, so keep the positions matched when editing
   * either file.
   */
  private final Provider<InitStatus> initStatusProvider;

  public InitRequestHandler_Factory(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<PreferenceUtil> preferenceProvider,
      Provider<Logger> loggerProvider, Provider<Context> contextProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<FontManager> fontManagerProvider, Provider<InitStatus> initStatusProvider) {
    this.apiProvider = apiProvider;
    this.schedulersProvider = schedulersProvider;
    this.preferenceProvider = preferenceProvider;
    this.loggerProvider = loggerProvider;
    this.contextProvider = contextProvider;
    this.diagnosticsRequestHandlerProvider = diagnosticsRequestHandlerProvider;
    this.fontManagerProvider = fontManagerProvider;
    this.initStatusProvider = initStatusProvider;
  }

  @Override
  public InitRequestHandler get() {
    // Each call builds a new InitRequestHandler from whatever each provider returns at that
    // moment.
    return newInstance(apiProvider.get(), schedulersProvider.get(), preferenceProvider.get(), loggerProvider.get(), contextProvider.get(), diagnosticsRequestHandlerProvider.get(), fontManagerProvider.get(), initStatusProvider.get());
  }

  public static InitRequestHandler_Factory create(Provider<RoktAPI> apiProvider,
      Provider<SchedulerProvider> schedulersProvider, Provider<PreferenceUtil> preferenceProvider,
      Provider<Logger> loggerProvider, Provider<Context> contextProvider,
      Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider,
      Provider<FontManager> fontManagerProvider, Provider<InitStatus> initStatusProvider) {
    return new InitRequestHandler_Factory(apiProvider, schedulersProvider, preferenceProvider, loggerProvider, contextProvider, diagnosticsRequestHandlerProvider, fontManagerProvider, initStatusProvider);
  }

  public static InitRequestHandler newInstance(RoktAPI api, SchedulerProvider schedulers,
      PreferenceUtil preference, Logger logger, Context context,
      DiagnosticsRequestHandler diagnosticsRequestHandler, FontManager fontManager,
      InitStatus initStatus) {
    return new InitRequestHandler(api, schedulers, preference, logger, context, diagnosticsRequestHandler, fontManager, initStatus);
  }
}
