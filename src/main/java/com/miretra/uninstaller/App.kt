/*
 * Applies the stored dark-mode preference to AppCompat's default night mode only below API 29,
 * then starts Crashlytics through Fabric; the extensions below read and write that preference
 * under one key in the private "user" preferences file.
 */
package com.miretra.uninstaller

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class App: Application() {
    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The stored dark mode preference is ignored from API 29 on
        } else if (getUserPreferences()?.isDarkModeEnabled() == true) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        Fabric.with(this, Crashlytics())
    }
}

fun Context.getUserPreferences() = getSharedPreferences("user", Context.MODE_PRIVATE)
fun SharedPreferences.isDarkModeEnabled() = getBoolean("dark_mode_enabled", false)
/**
 * apply() updates the in-memory value at once and writes to disk in the background, without
 * reporting a write failure.
 */
fun SharedPreferences.setDarkModeEnabled(enabled: Boolean) =
        edit().putBoolean("dark_mode_enabled", enabled).apply()
