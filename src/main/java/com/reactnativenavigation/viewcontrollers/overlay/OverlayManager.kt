/*
 * Closes a view immediately: a tooltip view is handled by its own closeNow call, and any other
 * view is removed from its parent.
 */
package com.reactnativenavigation.viewcontrollers.overlay

import android.view.View

import com.reactnativenavigation.utils.removeFromParent
import com.reactnativenavigation.views.overlay.ViewTooltip

private fun View.closeNow() {
    if (this is ViewTooltip.TooltipView) this.closeNow()
    else removeFromParent()
}
