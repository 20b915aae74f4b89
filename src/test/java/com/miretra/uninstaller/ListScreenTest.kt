/*
 * Installs apps into Robolectric and checks the list screen against them: which apps show and how
 * their sizes read, the three sort orders and their reversal, selection and the count on the
 * button, size formatting, and the dark mode item together with App's handling of the stored flag.
 * Row counts passed to startApp always include this app itself.
 */
package com.miretra.uninstaller

import android.app.Activity
import android.os.Build
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.miretra.uninstaller.util.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    /**
     * Keeps the text before the first colon, for example "Beta: 2 MB" becomes "Beta".
     */
    private val Activity.names: List<String>
        get() = list.rows().map { it.substringBefore(':') }

    /**
     * Reads only the rows attached to the RecyclerView, which covers all rows for the short lists
     * used here.
     */
    private val Activity.checks: List<Boolean>
        get() = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<CheckBox>(R.id.package_item_selected).isChecked
        }

    @Test
    fun listsUserAppsWithSizes() {
        installApp("Beta", "com.example.beta", 1_500_000)
        installApp("Alpha", "com.example.alpha", null)
        installApp("Delta", "com.example.delta", 1_400_000, cache = 700_000)
        installApp("Settings", "com.example.settings", 2_000, system = true)
        // The system app is left out. Alpha has no storage stats, so it reads "unknown". Delta's
        // 1,400,000 code bytes plus 700,000 data bytes make 2,100,000, which reads 2 MB; taking
        // the cache out would give 1 MB, and adding it again would give 3 MB.
        assertEquals(listOf("Alpha: unknown", "Beta: 2 MB", "Delta: 2 MB", "Uninstaller: unknown"),
                startApp(4).list.rows())
    }

    @Test
    fun sortsAndReversesOnSecondClick() {
        installApp("Beta", "com.example.beta", 3_000, installTime = 300)
        installApp("alpha", "com.example.alpha", 1_500_000, installTime = 100)
        installApp("Gamma", "com.example.gamma", 50, installTime = 200)
        val activity = startApp(4)
        // The starting order is by name with case ignored, so "alpha" comes before "Beta".
        // Clicking the order already in use reverses it.
        assertEquals(listOf("alpha", "Beta", "Gamma", "Uninstaller"), activity.names)
        activity.clickMenu(R.id.menu_sort_name)
        assertEquals(listOf("Uninstaller", "Gamma", "Beta", "alpha"), activity.names)
        activity.clickMenu(R.id.menu_sort_size)
        // By size, largest first: 1,500,000, then 3,000, then 50, with Uninstaller, which has no
        // stats, last. A second click reverses this.
        assertEquals(listOf("alpha", "Beta", "Gamma", "Uninstaller"), activity.names)
        activity.clickMenu(R.id.menu_sort_size)
        assertEquals(listOf("Uninstaller", "Gamma", "Beta", "alpha"), activity.names)
        activity.clickMenu(R.id.menu_sort_install_date)
        // By install date, oldest first: Uninstaller comes before time 100.
        assertEquals(listOf("Uninstaller", "alpha", "Gamma", "Beta"), activity.names)
        activity.clickMenu(R.id.menu_sort_install_date)
        assertEquals(listOf("Beta", "Gamma", "alpha", "Uninstaller"), activity.names)
    }

    @Test
    fun selectsCountsAndClears() {
        installApp("Alpha", "com.example.alpha", 1_000)
        installApp("Beta", "com.example.beta", 2_000)
        val activity = startApp(3)
        val uninstall = activity.findViewById<Button>(R.id.list_uninstall_button)
        assertEquals("Uninstall (0)", uninstall.text)
        // Tapping the row body and tapping its checkbox both toggle the selection. The rows are
        // redrawn on a later looper pass, hence idleUntil.
        activity.list.getChildAt(0).performClick()
        idleUntil { activity.checks == listOf(true, false, false) }
        activity.list.getChildAt(1).findViewById<CheckBox>(R.id.package_item_selected).performClick()
        idleUntil { activity.checks == listOf(true, true, false) }
        assertEquals("Uninstall (2)", uninstall.text)
        activity.list.getChildAt(0).performClick()
        idleUntil { activity.checks == listOf(false, true, false) }
        assertEquals("Uninstall (1)", uninstall.text)
        activity.clickMenu(R.id.menu_clear_selection)
        idleUntil { activity.checks == listOf(false, false, false) }
        assertEquals("Uninstall (0)", uninstall.text)
    }

    @Test
    fun formatsSizesByUnit() {
        val context = RuntimeEnvironment.getApplication()
        // Units step by 1000 and values are rounded: 1000 stays in bytes, 1001 reads 1 KB,
        // 1,500,000 reads 2 MB, and 2,500,000,000 reads 3 GB. Null gives no text.
        assertEquals("1000 bytes", FormatUtils.getFormatedSizeFromBytes(context, 1_000))
        assertEquals("1 KB", FormatUtils.getFormatedSizeFromBytes(context, 1_001))
        assertEquals("2 MB", FormatUtils.getFormatedSizeFromBytes(context, 1_500_000))
        assertEquals("3 GB", FormatUtils.getFormatedSizeFromBytes(context, 2_500_000_000))
        assertEquals("", FormatUtils.getFormatedSizeFromBytes(context, null))
    }

    @Test
    fun darkModeItemStoresFlagThatAppAppliesBelowApi29Only() {
        val app = RuntimeEnvironment.getApplication() as App
        try {
            // SDK_INT is changed by reflection to make App and the fragment take their API 28
            // paths. The finally block restores it and the night mode for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
            val activity = startApp(1)
            assertTrue(activity.findViewById<Toolbar>(R.id.list_toolbar).menu.findItem(R.id.menu_dark_mode).isVisible)
            activity.clickMenu(R.id.menu_dark_mode)
            assertTrue(app.getUserPreferences().isDarkModeEnabled())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // Night mode is reset before onCreate, so YES can only come from App reading the
            // stored flag.
            app.onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            // The flag is still stored here, yet App leaves the night mode alone at API 35 and the
            // menu item is hidden.
            app.onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
            assertFalse(startApp(1).findViewById<Toolbar>(R.id.list_toolbar).menu.findItem(R.id.menu_dark_mode).isVisible)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
