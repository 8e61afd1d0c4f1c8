/*
 * Creates InitStatus through its no-argument constructor. create always returns one shared factory
 * held in a lazily initialised holder class, while get and newInstance build a new InitStatus on
 * every call.
 */
package com.raltetia.roktsdk.internal.requestutils;

import dagger.internal.Factory;

@SuppressWarnings("checkstyle:LineLength")
public final class InitStatus_Factory implements Factory<InitStatus> {
  @Override
  public InitStatus get() {
    return newInstance();
  }

  public static InitStatus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static InitStatus newInstance() {
    return new InitStatus();
  }

  private static final class InstanceHolder {
    private static final InitStatus_Factory INSTANCE = new InitStatus_Factory();
  }
}
