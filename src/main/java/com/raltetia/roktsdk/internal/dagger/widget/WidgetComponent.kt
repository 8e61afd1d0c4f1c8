/*
 * Dagger component for one widget scope. It builds WidgetModule's per-placement bindings on top of
 * AppComponent's and fills the injected members of a Widget or of any of the three activities
 * passed to inject. Scoped bindings live once per component instance.
 */
package com.raltetia.roktsdk.internal.dagger.widget

import com.raltetia.roktsdk.Widget
import com.raltetia.roktsdk.internal.dagger.singleton.AppComponent
import com.raltetia.roktsdk.internal.dagger.singleton.GlobalSharedComponent
import com.raltetia.roktsdk.internal.linkscreen.LinkActivity
import com.raltetia.roktsdk.internal.overlay.OverlayActivity
import com.raltetia.roktsdk.internal.overlay.bottomsheet.BottomSheetActivity

import dagger.Component

@WidgetScope
@Component(
    modules = [WidgetModule::class],
    dependencies = [AppComponent::class]
)
internal interface WidgetComponent : GlobalSharedComponent {
    fun inject(widget: Widget)
    fun inject(linkActivity: LinkActivity)
    fun inject(overlayActivity: OverlayActivity)
    fun inject(bottomSheetActivity: BottomSheetActivity)
}
