/*
 * Singleton Dagger graph built from AppModule and its included modules; inject fills a
 * RoktImplementation's injected members.
 */
package com.raltetia.roktsdk.internal.dagger.singleton

import com.raltetia.roktsdk.internal.widget.RoktImplementation

import dagger.Component

import javax.inject.Singleton

/**
 * Dagger Component
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent : GlobalSharedComponent {

    fun inject(roktImpl: RoktImplementation)
}
