/*
 * Builds WidgetAnimator objects that need no inputs; create() returns one shared factory, while
 * get() constructs a new animator on each call.
 */
package com.raltetia.roktsdk.internal.util;

import dagger.internal.Factory;

public final class WidgetAnimator_Factory implements Factory<WidgetAnimator> {
  @Override
  public WidgetAnimator get() {
    return newInstance();
  }

  public static WidgetAnimator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WidgetAnimator newInstance() {
    return new WidgetAnimator();
  }

  /**
   * Created on the first create() call; class initialization guarantees only one instance exists.
   */
  private static final class InstanceHolder {
    private static final WidgetAnimator_Factory INSTANCE = new WidgetAnimator_Factory();
  }
}
