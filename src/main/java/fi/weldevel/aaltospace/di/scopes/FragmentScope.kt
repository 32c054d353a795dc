/*
 * Runtime-retained injection scope: one instance per binding within components annotated with it.
 */
package fi.weldevel.aaltospace.di.scopes

import javax.inject.Scope

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class FragmentScope
