/*
 * Creates SchedulerProvider through its no-argument constructor. create returns a single factory
 * instance that the nested holder class initialises on first use, but each get or newInstance call
 * still returns a new SchedulerProvider.
 */
package com.raltetia.roktsdk.internal.requestutils;

import dagger.internal.Factory;

@SuppressWarnings("checkstyle:LineLength")
public final class SchedulerProvider_Factory implements Factory<SchedulerProvider> {
  @Override
  public SchedulerProvider get() {
    return newInstance();
  }

  public static SchedulerProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SchedulerProvider newInstance() {
    return new SchedulerProvider();
  }

  private static final class InstanceHolder {
    private static final SchedulerProvider_Factory INSTANCE = new SchedulerProvider_Factory();
  }
}
