/*
 * Lets any request for DebugUtils be met by DebugUtilsImpl, which Dagger must be able to build.
 */
package com.raltetia.roktsdk.internal.dagger.singleton

import com.raltetia.roktsdk.internal.util.DebugUtils
import com.raltetia.roktsdk.internal.util.DebugUtilsImpl

import dagger.Binds
import dagger.Module

@Module
interface BindingModule {
    @Binds
    fun bindsDebugUtils(debugUtils: DebugUtilsImpl): DebugUtils
}
