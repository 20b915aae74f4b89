/*
 * Application helpers: load its icon through PackageManager, returning null on any failure, and
 * check whether the app is this uninstaller.
 */
@file:JvmName("ApplicationKt")

package com.miretra.uninstaller.model

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

fun Application.getIcon(packageManager: PackageManager): Drawable? = try {
	packageManager.getApplicationIcon(packageName)
} catch (throwable: Throwable) {
	null
}

fun Application.isUninstaller(): Boolean =
		packageName == "com.miretra.uninstaller"
