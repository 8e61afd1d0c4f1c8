/*
 * Wires the SDK's app-wide objects from an AppModule and a NetworkModule and hands them out
 * through the AppComponent methods. initialize builds a chain of providers once, each fed the
 * providers it depends on, and most are wrapped by DoubleCheck so the first get() creates the
 * object and later calls return that same instance. Because of that caching, the logger,
 * scheduler, state repository, request handlers and RoktAPI returned by the getters are the same
 * objects injected into RoktImplementation. The Builder requires an AppModule and supplies a
 * default NetworkModule.
 */
package com.raltetia.roktsdk.internal.dagger.singleton;

import android.content.Context;

import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler_Factory;
import com.raltetia.roktsdk.internal.requestutils.EventRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.EventRequestHandler_Factory;
import com.raltetia.roktsdk.internal.requestutils.ExecuteRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.ExecuteRequestHandler_Factory;
import com.raltetia.roktsdk.internal.requestutils.InitRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.InitRequestHandler_Factory;
import com.raltetia.roktsdk.internal.requestutils.InitStatus;
import com.raltetia.roktsdk.internal.requestutils.InitStatus_Factory;
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider;
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider_Factory;
import com.raltetia.roktsdk.internal.util.AssetUtil;
import com.raltetia.roktsdk.internal.util.AssetUtil_Factory;
import com.raltetia.roktsdk.internal.util.DebugUtilsImpl_Factory;
import com.raltetia.roktsdk.internal.util.FontManager;
import com.raltetia.roktsdk.internal.util.FontManager_Factory;
import com.raltetia.roktsdk.internal.util.Logger;
import com.raltetia.roktsdk.internal.util.Logger_Factory;
import com.raltetia.roktsdk.internal.util.PreferenceUtil;
import com.raltetia.roktsdk.internal.util.PreferenceUtil_Factory;
import com.raltetia.roktsdk.internal.util.TimeProvider_Factory;
import com.raltetia.roktsdk.internal.widget.ActivityObserver;
import com.raltetia.roktsdk.internal.widget.ActivityObserver_Factory;
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository;
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository_Factory;
import com.raltetia.roktsdk.internal.widget.RoktImplementation;
import com.raltetia.roktsdk.internal.widget.RoktImplementation_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Kept so context() and getRoktAppConfig() can call the module directly on each request instead
   * of going through a stored provider.
   */
  private final AppModule appModule;

  private Provider<Boolean> provideDebugBuildStatusProvider;

  private Provider<OkHttpClient> provideNetworkClientProvider;

  private Provider<String> provideBaseUrlProvider;

  private Provider<Long> provideRequestTimeoutMillisProvider;

  private Provider<AssetUtil> assetUtilProvider;

  private Provider<InitStatus> initStatusProvider;

  private Provider<FontManager> fontManagerProvider;

  private Provider<RoktAPI> provideRoktApiProvider;

  private Provider<Context> contextProvider;

  private Provider<Logger> loggerProvider;

  private Provider<PreferenceUtil> preferenceUtilProvider;

  private Provider<ApplicationStateRepository> applicationStateRepositoryProvider;

  private Provider<DiagnosticsRequestHandler> diagnosticsRequestHandlerProvider;

  private Provider<EventRequestHandler> eventRequestHandlerProvider;

  private Provider<SchedulerProvider> schedulerProvider;

  private Provider<ActivityObserver> activityObserverProvider;

  private Provider<InitRequestHandler> initRequestHandlerProvider;

  private Provider<ExecuteRequestHandler> executeRequestHandlerProvider;

  /**
   * initialize runs inside the constructor so every provider field is set before any interface
   * method or inject can read it.
   */
  private DaggerAppComponent(AppModule appModuleParam, NetworkModule networkModuleParam) {
    this.appModule = appModuleParam;
    initialize(appModuleParam, networkModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final AppModule appModuleParam, final NetworkModule networkModuleParam) {
    // Order matters: each factory captures the provider objects passed to it at that moment, so a
    // dependency's field must be assigned on an earlier line or the dependent would capture null.
    // For example the logger takes the debug-flag provider set here, and the network client takes
    // the logger set on the next line.
    this.provideDebugBuildStatusProvider = DoubleCheck.provider(AppModule_ProvideDebugBuildStatusFactory.create(appModuleParam));
    this.loggerProvider = DoubleCheck.provider(Logger_Factory.create(provideDebugBuildStatusProvider));
    this.provideNetworkClientProvider = DoubleCheck.provider(AppModule_ProvideNetworkClientFactory.create(appModuleParam, (Provider) DebugUtilsImpl_Factory.create(), loggerProvider));
    // Left uncached, so each get() asks the module again; within this component it is read only by
    // the cached RoktAPI provider below.
    this.provideBaseUrlProvider = AppModule_ProvideBaseUrlFactory.create(appModuleParam);
    // One RoktAPI is created, from the single cached OkHttpClient and the base URL.
    this.provideRoktApiProvider = DoubleCheck.provider(NetworkModule_ProvideRoktApiFactory.create(networkModuleParam, provideNetworkClientProvider, provideBaseUrlProvider));
    // Uncached, so every consumer asking for a Context goes back to the module.
    this.contextProvider = AppModule_ContextFactory.create(appModuleParam);
    this.preferenceUtilProvider = DoubleCheck.provider(PreferenceUtil_Factory.create(contextProvider));
    this.applicationStateRepositoryProvider = DoubleCheck.provider(ApplicationStateRepository_Factory.create());
    this.schedulerProvider = DoubleCheck.provider(SchedulerProvider_Factory.create());
    // Uncached like the base URL; each handler below receives this provider and reaches the module
    // whenever it calls get().
    this.provideRequestTimeoutMillisProvider = AppModule_ProvideRequestTimeoutMillisFactory.create(appModuleParam);
    // Diagnostics is built before the event handler because the event handler takes it as a
    // dependency; both share one RoktAPI, scheduler and logger.
    this.diagnosticsRequestHandlerProvider = DoubleCheck.provider(DiagnosticsRequestHandler_Factory.create(provideRoktApiProvider, schedulerProvider, provideRequestTimeoutMillisProvider, loggerProvider));
    this.eventRequestHandlerProvider = DoubleCheck.provider(EventRequestHandler_Factory.create(provideRoktApiProvider, this.schedulerProvider, provideRequestTimeoutMillisProvider, loggerProvider, diagnosticsRequestHandlerProvider));
    this.activityObserverProvider = DoubleCheck.provider(ActivityObserver_Factory.create(applicationStateRepositoryProvider));
    this.assetUtilProvider = DoubleCheck.provider(AssetUtil_Factory.create(contextProvider));
    this.initStatusProvider = DoubleCheck.provider(InitStatus_Factory.create());
    // Not wrapped in DoubleCheck, so each get() on this provider goes to FontManager_Factory
    // again; here it is read only by the cached init handler.
    this.fontManagerProvider = FontManager_Factory
        .create(this.provideRoktApiProvider,
            this.diagnosticsRequestHandlerProvider, this.schedulerProvider, this.contextProvider,
            assetUtilProvider, preferenceUtilProvider, TimeProvider_Factory.create(),
            loggerProvider, initStatusProvider);
    // The init and execute handlers share the single cached InitStatus, which FontManager also
    // receives.
    this.initRequestHandlerProvider = DoubleCheck.provider(InitRequestHandler_Factory
        .create(this.provideRoktApiProvider,
            this.schedulerProvider, preferenceUtilProvider, loggerProvider, contextProvider,
            diagnosticsRequestHandlerProvider, fontManagerProvider,
            initStatusProvider));
    this.executeRequestHandlerProvider = DoubleCheck.provider(ExecuteRequestHandler_Factory
        .create(this.provideRoktApiProvider,
            this.schedulerProvider, initStatusProvider, applicationStateRepositoryProvider,
            loggerProvider, contextProvider, preferenceUtilProvider,
            diagnosticsRequestHandlerProvider, eventRequestHandlerProvider));
  }

  @Override
  public RoktAPI roktApi() {
    return provideRoktApiProvider.get();
  }

  @Override
  public Context context() {
    // Reads the context straight from the module rather than through contextProvider.
    return AppModule_ContextFactory.context(appModule);
  }

  @Override
  public Logger getLogger() {
    return loggerProvider.get();
  }

  @Override
  public RoktAppConfig getRoktAppConfig() {
    // Not cached: each call asks the module for a config and null-checks it.
    return AppModule_ProvideRoktAppConfigFactory.provideRoktAppConfig(appModule);
  }

  @Override
  public PreferenceUtil getPreferenceUtil() {
    return preferenceUtilProvider.get();
  }

  @Override
  public ApplicationStateRepository getApplicationStateBagRepository() {
    return applicationStateRepositoryProvider.get();
  }

  @Override
  public DiagnosticsRequestHandler getDiagnosticRequestHandler() {
    return diagnosticsRequestHandlerProvider.get();
  }

  @Override
  public EventRequestHandler getEventRequestHandler() {
    return eventRequestHandlerProvider.get();
  }

  @Override
  public SchedulerProvider getSchedulerProvider() {
    return schedulerProvider.get();
  }

  @Override
  public void inject(RoktImplementation roktImpl) {
    injectRoktImplementation(roktImpl);
  }

  /**
   * Every field gets the cached instance from its provider, so repeated inject calls, even on
   * different RoktImplementation objects, receive the same observer, handlers and repository.
   */
  private RoktImplementation injectRoktImplementation(RoktImplementation instance) {
    RoktImplementation_MembersInjector.injectActivityObserver(instance, activityObserverProvider.get());
    RoktImplementation_MembersInjector.injectInitRequestHandler(instance, initRequestHandlerProvider.get());
    RoktImplementation_MembersInjector.injectExecuteRequestHandler(instance, executeRequestHandlerProvider.get());
    RoktImplementation_MembersInjector.injectApplicationStateRepository(instance, applicationStateRepositoryProvider.get());
    return instance;
  }

  /**
   * Collects the modules before construction; the component's constructor is private, so this is
   * the way to obtain one.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetworkModule networkModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module is rejected at once with a NullPointerException rather than at build().
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if appModule() was never called; NetworkModule has a
      // no-argument default, so it may be omitted.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerAppComponent(appModule, networkModule);
    }
  }
}
