/*
 * Gives an activity a lazily created AndroidPermissionUtil bound to itself.
 */
package com.pellalix.kmpnotifier.permission

import androidx.activity.ComponentActivity
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

/**
 * NONE mode skips locking, so read the delegate from one thread.
 */
fun ComponentActivity.permissionUtil() = lazy(LazyThreadSafetyMode.NONE) {
    AndroidPermissionUtil(this)
}
