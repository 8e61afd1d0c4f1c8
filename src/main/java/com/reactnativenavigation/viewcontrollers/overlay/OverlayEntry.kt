/*
 * Pairs a replaceable overlay view with its fixed view controller; visible only in this file.
 */
package com.reactnativenavigation.viewcontrollers.overlay

import android.view.View

import com.reactnativenavigation.viewcontrollers.viewcontroller.ViewController

private class OverlayEntry(
        var overlayView: View,
        val viewController: ViewController<*>
)
