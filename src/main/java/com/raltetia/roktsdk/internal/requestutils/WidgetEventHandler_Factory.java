/*
 * Builds WidgetEventHandler instances from a session id String and an EventRequestHandler. get
 * fetches both from their providers on each call and passes them through newInstance to the
 * constructor.
 */
package com.raltetia.roktsdk.internal.requestutils;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("checkstyle:LineLength")
public final class WidgetEventHandler_Factory implements Factory<WidgetEventHandler> {
  /**
   * A plain String provider. The graph decides which String binding it draws from, and this
   * factory passes whatever it returns, including null, straight to the constructor.
   */
  private final Provider<String> sessionIdProvider;

  private final Provider<EventRequestHandler> eventRequestHandlerProvider;

  public WidgetEventHandler_Factory(Provider<String> sessionIdProvider,
      Provider<EventRequestHandler> eventRequestHandlerProvider) {
    this.sessionIdProvider = sessionIdProvider;
    this.eventRequestHandlerProvider = eventRequestHandlerProvider;
  }

  @Override
  public WidgetEventHandler get() {
    return newInstance(sessionIdProvider.get(), eventRequestHandlerProvider.get());
  }

  public static WidgetEventHandler_Factory create(Provider<String> sessionIdProvider,
      Provider<EventRequestHandler> eventRequestHandlerProvider) {
    return new WidgetEventHandler_Factory(sessionIdProvider, eventRequestHandlerProvider);
  }

  public static WidgetEventHandler newInstance(String sessionId,
      EventRequestHandler eventRequestHandler) {
    return new WidgetEventHandler(sessionId, eventRequestHandler);
  }
}
