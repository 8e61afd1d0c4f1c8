/*
 * Builds the per-widget object graph from a WidgetModule and a parent AppComponent, then fills in
 * the view models and animator of the Widget, OverlayActivity, BottomSheetActivity and
 * LinkActivity through inject. Services owned by the parent (logger, state repository, diagnostics
 * and event request handlers) are fetched from the AppComponent on each call. Most widget bindings
 * are wrapped in DoubleCheck, so one instance is shared for the component's life. The placement
 * state bag is the root: the placement view data, the placement view callback and the event
 * callback all derive from it, and the session id derives from the view data.
 */
package com.raltetia.roktsdk.internal.dagger.widget;

import android.app.Activity;
import android.content.Context;

import com.raltetia.roktsdk.Rokt;
import com.raltetia.roktsdk.Widget;
import com.raltetia.roktsdk.Widget_MembersInjector;
import com.raltetia.roktsdk.internal.api.RoktAPI;
import com.raltetia.roktsdk.internal.dagger.singleton.AppComponent;
import com.raltetia.roktsdk.internal.dagger.singleton.RoktAppConfig;
import com.raltetia.roktsdk.internal.linkscreen.LinkActivity;
import com.raltetia.roktsdk.internal.linkscreen.LinkActivity_MembersInjector;
import com.raltetia.roktsdk.internal.overlay.OverlayActivity;
import com.raltetia.roktsdk.internal.overlay.OverlayActivity_MembersInjector;
import com.raltetia.roktsdk.internal.overlay.bottomsheet.BottomSheetActivity;
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.EventRequestHandler;
import com.raltetia.roktsdk.internal.requestutils.PlacementViewCallBack;
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider;
import com.raltetia.roktsdk.internal.requestutils.WidgetEventHandler;
import com.raltetia.roktsdk.internal.requestutils.WidgetEventHandler_Factory;
import com.raltetia.roktsdk.internal.util.Logger;
import com.raltetia.roktsdk.internal.util.NavigationManager;
import com.raltetia.roktsdk.internal.util.NavigationManager_Factory;
import com.raltetia.roktsdk.internal.util.PreferenceUtil;
import com.raltetia.roktsdk.internal.util.ViewErrorHandler;
import com.raltetia.roktsdk.internal.util.ViewErrorHandler_Factory;
import com.raltetia.roktsdk.internal.util.WidgetAnimator;
import com.raltetia.roktsdk.internal.util.WidgetAnimator_Factory;
import com.raltetia.roktsdk.internal.viewdata.FooterViewData;
import com.raltetia.roktsdk.internal.viewdata.PlacementViewData;
import com.raltetia.roktsdk.internal.viewmodel.FooterViewModel;
import com.raltetia.roktsdk.internal.viewmodel.FooterViewModel_Factory;
import com.raltetia.roktsdk.internal.viewmodel.LinkViewModel;
import com.raltetia.roktsdk.internal.viewmodel.LinkViewModel_Factory;
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel;
import com.raltetia.roktsdk.internal.viewmodel.RoktWidgetViewModel_Factory;
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository;
import com.raltetia.roktsdk.internal.widget.PlacementStateBag;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Besides the AppComponent it holds one provider per binding; in this class the provider fields
 * are assigned only in initialize.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerWidgetComponent implements WidgetComponent {
  // The parent graph. Every pass-through getter below delegates to it.
  private final AppComponent appComponent;

  // An adapter over the AppComponent that caches nothing. Each get() asks the parent again, so how
  // long the repository lives is up to the parent.
  private Provider<ApplicationStateRepository> getApplicationStateBagRepositoryProvider;

  private Provider<PlacementViewData> provideWidgetDataProvider;

  private Provider<PlacementStateBag> provideExecuteStateBagProvider;

  private Provider<FooterViewData> provideFooterViewDataProvider;

  private Provider<Activity> provideActivityProvider;

  private Provider<Logger> getLoggerProvider;

  // The execute id comes straight from the module, while the session id is derived from the
  // placement view data.
  private Provider<String> provideExecuteIdProvider;

  private Provider<NavigationManager> navigationManagerProvider;

  private Provider<DiagnosticsRequestHandler> getDiagnosticRequestHandlerProvider;

  private Provider<ViewErrorHandler> viewErrorHandlerProvider;

  // Unscoped: each get() runs the factory again and yields a fresh instance. The same holds for
  // viewErrorHandlerProvider and widgetEventHandlerProvider.
  private Provider<FooterViewModel> footerViewModelProvider;

  private Provider<String> provideSessionIdProvider;

  private Provider<EventRequestHandler> getEventRequestHandlerProvider;

  private Provider<WidgetEventHandler> widgetEventHandlerProvider;

  private Provider<PlacementViewCallBack> providePlacementViewCallbackProvider;

  private Provider<Rokt.RoktEventCallback> provideRoktEventCallbackProvider;

  private Provider<RoktWidgetViewModel> roktWidgetViewModelProvider;

  private Provider<WidgetAnimator> widgetAnimatorProvider;

  private Provider<LinkViewModel> linkViewModelProvider;

  // Private, so instances come only from Builder.build(), which has already rejected null
  // arguments.
  private DaggerWidgetComponent(WidgetModule widgetModuleParam, AppComponent appComponentParam) {
    this.appComponent = appComponentParam;

    initialize(widgetModuleParam, appComponentParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final WidgetModule widgetModuleParam,
      final AppComponent appComponentParam) {
    // Order matters. Each create call captures the provider fields it receives at that moment, so
    // a provider must be assigned before a later line passes it in, or that factory would hold
    // null and fail on get().
    this.getApplicationStateBagRepositoryProvider = new com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getApplicationStateBagRepository(appComponentParam);
    // DoubleCheck makes the first get() call the module once and return that same bag afterwards.
    // As a result the view data, the placement callback and the event callback all see one bag.
    this.provideExecuteStateBagProvider = DoubleCheck.provider(WidgetModule_ProvideExecuteStateBagFactory.create(widgetModuleParam, getApplicationStateBagRepositoryProvider));
    this.provideWidgetDataProvider = DoubleCheck.provider(WidgetModule_ProvideWidgetDataFactory.create(widgetModuleParam, provideExecuteStateBagProvider));
    this.provideFooterViewDataProvider = DoubleCheck.provider(WidgetModule_ProvideFooterViewDataFactory.create(widgetModuleParam, provideWidgetDataProvider));
    this.provideActivityProvider = DoubleCheck.provider(WidgetModule_ProvideActivityFactory.create(widgetModuleParam));
    this.getLoggerProvider = new com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getLogger(appComponentParam);
    this.provideExecuteIdProvider = DoubleCheck.provider(WidgetModule_ProvideExecuteIdFactory.create(widgetModuleParam));
    // One cached NavigationManager is shared by the footer, widget and link view models.
    this.navigationManagerProvider = DoubleCheck.provider(NavigationManager_Factory.create(provideActivityProvider, getLoggerProvider, provideExecuteIdProvider));
    this.getDiagnosticRequestHandlerProvider = new com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getDiagnosticRequestHandler(appComponentParam);
    // The session id is read from the cached placement view data, so it stays fixed for the
    // component's life.
    this.provideSessionIdProvider = DoubleCheck.provider(WidgetModule_ProvideSessionIdFactory.create(widgetModuleParam, provideWidgetDataProvider));
    // A new handler is built on each get(), but every one of them reads the same cached session
    // id.
    this.viewErrorHandlerProvider = ViewErrorHandler_Factory.create(getDiagnosticRequestHandlerProvider, provideSessionIdProvider);
    this.footerViewModelProvider = FooterViewModel_Factory.create(provideFooterViewDataProvider, navigationManagerProvider, viewErrorHandlerProvider);
    this.getEventRequestHandlerProvider = new com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getEventRequestHandler(appComponentParam);
    this.widgetEventHandlerProvider = WidgetEventHandler_Factory.create(provideSessionIdProvider, getEventRequestHandlerProvider);
    this.providePlacementViewCallbackProvider = DoubleCheck.provider(WidgetModule_ProvidePlacementViewCallbackFactory.create(widgetModuleParam, provideExecuteStateBagProvider));
    this.provideRoktEventCallbackProvider = DoubleCheck.provider(WidgetModule_ProvideRoktEventCallbackFactory.create(widgetModuleParam, provideExecuteStateBagProvider));
    // The widget view model gathers nearly every binding. Because it is cached, the first inject
    // call builds it, and every Widget, OverlayActivity and BottomSheetActivity injected by this
    // component receives that same instance.
    this.roktWidgetViewModelProvider = DoubleCheck.provider(RoktWidgetViewModel_Factory.create(provideWidgetDataProvider, getApplicationStateBagRepositoryProvider, footerViewModelProvider, viewErrorHandlerProvider, widgetEventHandlerProvider, getDiagnosticRequestHandlerProvider, providePlacementViewCallbackProvider, navigationManagerProvider, provideRoktEventCallbackProvider));
    this.widgetAnimatorProvider = DoubleCheck.provider(WidgetAnimator_Factory.create());
    // Shares the navigation manager and session id with the widget graph, but not the widget view
    // model.
    this.linkViewModelProvider = DoubleCheck.provider(LinkViewModel_Factory.create(navigationManagerProvider, getDiagnosticRequestHandlerProvider, provideSessionIdProvider));
  }

  @Override
  public RoktAPI roktApi() {
    // Pass-through getters ask the AppComponent on every call and throw NullPointerException if it
    // returns null.
    return Preconditions.checkNotNullFromComponent(appComponent.roktApi());
  }

  @Override
  public Context context() {
    return Preconditions.checkNotNullFromComponent(appComponent.context());
  }

  @Override
  public Logger getLogger() {
    return Preconditions.checkNotNullFromComponent(appComponent.getLogger());
  }

  @Override
  public RoktAppConfig getRoktAppConfig() {
    return Preconditions.checkNotNullFromComponent(appComponent.getRoktAppConfig());
  }

  @Override
  public PreferenceUtil getPreferenceUtil() {
    return Preconditions.checkNotNullFromComponent(appComponent.getPreferenceUtil());
  }

  @Override
  public ApplicationStateRepository getApplicationStateBagRepository() {
    return Preconditions.checkNotNullFromComponent(appComponent.getApplicationStateBagRepository());
  }

  @Override
  public DiagnosticsRequestHandler getDiagnosticRequestHandler() {
    return Preconditions.checkNotNullFromComponent(appComponent.getDiagnosticRequestHandler());
  }

  @Override
  public EventRequestHandler getEventRequestHandler() {
    return Preconditions.checkNotNullFromComponent(appComponent.getEventRequestHandler());
  }

  @Override
  public SchedulerProvider getSchedulerProvider() {
    return Preconditions.checkNotNullFromComponent(appComponent.getSchedulerProvider());
  }

  @Override
  public void inject(OverlayActivity target) {
    injectOverlayActivity(target);
  }

  @Override
  public void inject(Widget target) {
    injectWidget(target);
  }

  @Override
  public void inject(LinkActivity target) {
    injectLinkActivity(target);
  }

  @Override
  public void inject(BottomSheetActivity target) {
    injectBottomSheetActivity(target);
  }

  // Both members come from cached providers, so repeated inject calls on one component hand over
  // the same two objects.
  private OverlayActivity injectOverlayActivity(OverlayActivity instance) {
    OverlayActivity_MembersInjector.injectRoktWidgetViewModel(instance, roktWidgetViewModelProvider.get());
    OverlayActivity_MembersInjector.injectWidgetAnimator(instance, widgetAnimatorProvider.get());
    return instance;
  }

  private Widget injectWidget(Widget instance) {
    Widget_MembersInjector.injectRoktWidgetViewModel(instance, roktWidgetViewModelProvider.get());
    Widget_MembersInjector.injectWidgetAnimator(instance, widgetAnimatorProvider.get());
    return instance;
  }

  private LinkActivity injectLinkActivity(LinkActivity instance) {
    LinkActivity_MembersInjector.injectLinkViewModel(instance, linkViewModelProvider.get());
    return instance;
  }

  // Uses the OverlayActivity injector methods, so a BottomSheetActivity receives the same two
  // members as an OverlayActivity.
  private BottomSheetActivity injectBottomSheetActivity(BottomSheetActivity instance) {
    OverlayActivity_MembersInjector.injectRoktWidgetViewModel(instance, roktWidgetViewModelProvider.get());
    OverlayActivity_MembersInjector.injectWidgetAnimator(instance, widgetAnimatorProvider.get());
    return instance;
  }

  // Both setters throw NullPointerException on null straight away, and calling a setter twice
  // keeps the last value.
  public static final class Builder {
    private WidgetModule widgetModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder widgetModule(WidgetModule widgetModule) {
      this.widgetModule = Preconditions.checkNotNull(widgetModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    /**
     * Throws IllegalStateException if either setter was skipped. Each call makes a component with
     * its own DoubleCheck caches, so cached widget objects are not shared between built
     * components.
     */
    public WidgetComponent build() {
      Preconditions.checkBuilderRequirement(widgetModule, WidgetModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new DaggerWidgetComponent(widgetModule, appComponent);
    }
  }

  // Turns one AppComponent getter into a Provider without caching. The three classes below follow
  // the same pattern, and each get() throws NullPointerException if the parent returns null.
  private static class com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getApplicationStateBagRepository implements Provider<ApplicationStateRepository> {
    private final AppComponent appComponent;

    com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getApplicationStateBagRepository(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ApplicationStateRepository get() {
      return Preconditions.checkNotNullFromComponent(appComponent.getApplicationStateBagRepository());
    }
  }

  private static class com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getLogger implements Provider<Logger> {
    private final AppComponent appComponent;

    com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getLogger(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public Logger get() {
      return Preconditions.checkNotNullFromComponent(appComponent.getLogger());
    }
  }

  private static class com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getDiagnosticRequestHandler implements Provider<DiagnosticsRequestHandler> {
    private final AppComponent appComponent;

    com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getDiagnosticRequestHandler(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public DiagnosticsRequestHandler get() {
      return Preconditions.checkNotNullFromComponent(appComponent.getDiagnosticRequestHandler());
    }
  }

  private static class com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getEventRequestHandler implements Provider<EventRequestHandler> {
    private final AppComponent appComponent;

    com_raltetia_roktsdk_internal_dagger_singleton_AppComponent_getEventRequestHandler(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public EventRequestHandler get() {
      return Preconditions.checkNotNullFromComponent(appComponent.getEventRequestHandler());
    }
  }
}
