/*
 * Builds DebugUtilsImpl objects that need no inputs; get() constructs a new object on every call,
 * while create() hands out one shared factory.
 */
package com.raltetia.roktsdk.internal.util;

import dagger.internal.Factory;

public final class DebugUtilsImpl_Factory implements Factory<DebugUtilsImpl> {
  @Override
  public DebugUtilsImpl get() {
    return newInstance();
  }

  public static DebugUtilsImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DebugUtilsImpl newInstance() {
    return new DebugUtilsImpl();
  }

  /**
   * Holder idiom: INSTANCE is built on first use of create(), and JVM class initialization ensures
   * it is built once even across threads.
   */
  private static final class InstanceHolder {
    private static final DebugUtilsImpl_Factory INSTANCE = new DebugUtilsImpl_Factory();
  }
}
