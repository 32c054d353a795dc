/*
 * Request code linking the authorization launch to its onActivityResult.
 */
@file:JvmName("StudentLoginActivityKt")

package fi.weldevel.aaltospace.login

const val RC_AUTH: Int = 1244
