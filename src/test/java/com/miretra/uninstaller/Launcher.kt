package com.miretra.uninstaller

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric for a person to look at, not run by the test command:
 * mvn -q test -Dtest=Launcher -Dapps="Label:package.name:sizeInBytes,..."
 * Installs the given apps, starts the launcher activity through App and prints the list's rows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val apps = System.getProperty("apps").orEmpty().split(',').filter { it.isNotBlank() }
        apps.map { it.split(':') }.forEach { (label, packageName, size) ->
            installApp(label.trim(), packageName.trim(), size.trim().toLong())
        }
        // This app lists itself too.
        startApp(apps.size + 1).list.rows().forEach(::println)
    }
}
