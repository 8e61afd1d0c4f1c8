/*
 * Default border colour for the top bar: opaque black.
 */
package com.reactnativenavigation.viewcontrollers.stack.topbar

import android.graphics.Color

const val DEFAULT_BORDER_COLOR = Color.BLACK
