/*
 * Declares what the singleton graph hands out to its users, from the network API and request
 * handlers to context, config, logging and scheduling. AppComponent extends it, so every type
 * named here must be providable from AppComponent's graph.
 */
package com.raltetia.roktsdk.internal.dagger.singleton

import android.content.Context

import com.raltetia.roktsdk.internal.api.RoktAPI
import com.raltetia.roktsdk.internal.requestutils.DiagnosticsRequestHandler
import com.raltetia.roktsdk.internal.requestutils.EventRequestHandler
import com.raltetia.roktsdk.internal.requestutils.SchedulerProvider
import com.raltetia.roktsdk.internal.util.Logger
import com.raltetia.roktsdk.internal.util.PreferenceUtil
import com.raltetia.roktsdk.internal.widget.ApplicationStateRepository

interface GlobalSharedComponent {

    fun roktApi(): RoktAPI

    fun getPreferenceUtil(): PreferenceUtil

    fun getApplicationStateBagRepository(): ApplicationStateRepository

    fun getEventRequestHandler(): EventRequestHandler

    fun getDiagnosticRequestHandler(): DiagnosticsRequestHandler

    fun context(): Context

    fun getRoktAppConfig(): RoktAppConfig

    fun getLogger(): Logger

    fun getSchedulerProvider(): SchedulerProvider
}
