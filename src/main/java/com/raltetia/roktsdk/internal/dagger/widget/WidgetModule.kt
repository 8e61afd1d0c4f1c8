/*
 * Supplies per-placement dependencies for WidgetComponent from the activity and execute id it is
 * built with. The execute id selects a PlacementStateBag from ApplicationStateRepository. The view
 * data, both callbacks, the session id and the footer data are all derived from that bag, so the
 * bag must be registered before the first of them is requested.
 */
package com.raltetia.roktsdk.internal.dagger.widget

import android.app.Activity

import com.raltetia.roktsdk.internal.util.PreferenceUtil
import com.raltetia.roktsdk.internal.viewdata.PlacementViewData
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository
import com.raltetia.roktsdk.internal.widget.PlacementStateBag

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
internal class WidgetModule(private val activity: Activity, private val executeId: String) {

    @WidgetScope
    @Provides
    fun provideActivity() = activity

    @WidgetScope
    @Provides
    @Named("ExecuteId")
    fun provideExecuteId() = executeId

    /**
     * Throws IllegalArgumentException when no bag is stored for executeId. Because the binding is
     * scoped, the lookup runs once per component.
     */
    @WidgetScope
    @Provides
    fun provideExecuteStateBag(applicationStateRepository: ApplicationStateRepository) =
        requireNotNull(applicationStateRepository.getPlacementStateBag(executeId))

    /**
     * Fails the same way when the bag holds no view data, which also blocks the session id and
     * footer bindings that depend on it.
     */
    @WidgetScope
    @Provides
    fun provideWidgetData(placementStateBag: PlacementStateBag) =
        requireNotNull(placementStateBag.placementViewData)

    @WidgetScope
    @Provides
    fun providePlacementViewCallback(placementStateBag: PlacementStateBag) =
        placementStateBag.viewCallback

    @WidgetScope
    @Provides
    fun provideRoktEventCallback(placementStateBag: PlacementStateBag) =
        placementStateBag.roktEventCallback

    /**
     * Unscoped, so each injection reads the preference again, with 9000 ms passed as the fallback
     * value.
     */
    @Provides
    @Named("RequestTimeoutMillis")
    fun provideRequestTimeoutMillis(
        preferenceUtil: PreferenceUtil
    ) = preferenceUtil.getLong(
        "clientTimeoutMilliseconds",
        9000L
    )

    @WidgetScope
    @Provides
    @Named("SessionId")
    fun provideSessionId(placementViewData: PlacementViewData) = placementViewData.sessionId

    @WidgetScope
    @Provides
    fun provideFooterViewData(placementViewData: PlacementViewData) =
        placementViewData.footerViewData
}
