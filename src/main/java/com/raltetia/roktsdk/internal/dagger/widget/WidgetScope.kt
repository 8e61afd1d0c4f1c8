/*
 * Dagger scope under which a binding is created once per WidgetComponent.
 */
package com.raltetia.roktsdk.internal.dagger.widget

import javax.inject.Scope

@Retention(AnnotationRetention.RUNTIME)
@Scope
annotation class WidgetScope
