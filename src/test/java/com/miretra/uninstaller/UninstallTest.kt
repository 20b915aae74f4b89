/*
 * Checks the uninstall flow through Robolectric's record of started activities. Selected apps are
 * requested one at a time, each answer decides whether the app leaves the list, this app's own
 * package is requested after the other app, and usage access is asked for on each resume until it
 * is denied.
 */
package com.miretra.uninstaller

import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UninstallTest {
    private fun Activity.select(vararg positions: Int) = positions.forEach {
        // Clicks by child position and idles after each click, so each toggle reaches the view
        // model before the next one.
        list.getChildAt(it).performClick()
        idle()
    }

    private fun Activity.pressUninstall() {
        findViewById<Button>(R.id.list_uninstall_button).performClick()
        idle()
    }

    /** Answers the uninstall request the app started last and returns the package it named. */
    private fun Activity.answerUninstall(resultCode: Int): String? =
            shadowOf(this).nextStartedActivityForResult?.intent?.let { request ->
                assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.action)
                // The result goes to the fragment's registered launcher; the package is read back
                // from the request's package URI.
                shadowOf(this).receiveResult(request, resultCode, null)
                idle()
                request.data?.schemeSpecificPart
            }

    @Test
    fun uninstallsSelectionOneAfterAnother() {
        installApp("Alpha", "com.example.alpha", 1_000)
        installApp("Beta", "com.example.beta", 2_000)
        val activity = startApp(3)
        activity.pressUninstall()
        // With nothing selected, pressing the button starts no request.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity.select(0, 1)
        activity.pressUninstall()
        assertEquals("com.example.alpha", activity.answerUninstall(Activity.RESULT_OK))
        assertEquals("com.example.beta", activity.answerUninstall(Activity.RESULT_CANCELED))
        // Alpha, answered OK, is removed. Beta, cancelled, stays, yet the selection is cleared and
        // no third request follows.
        assertEquals(listOf("Beta: 2 KB", "Uninstaller: unknown"), activity.list.rows())
        assertEquals("Uninstall (0)", activity.findViewById<Button>(R.id.list_uninstall_button).text)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun uninstallsThisAppLast() {
        installApp("Zeta", "com.example.zeta", 1_000)
        val activity = startApp(2)
        activity.select(0, 1)
        activity.pressUninstall()
        // With both rows selected, Zeta's request comes first and this app's own package second.
        assertEquals("com.example.zeta", activity.answerUninstall(Activity.RESULT_OK))
        assertEquals("com.miretra.uninstaller", activity.answerUninstall(Activity.RESULT_OK))
    }

    @Test
    fun asksForUsageAccessUntilDenied() {
        val app = RuntimeEnvironment.getApplication()
        // Marking the usage stats op as ignored makes the app lack the permission, so the dialog
        // appears at start.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)

        // Granting only opened settings, so pausing and resuming asks again.
        controller.pause().resume()
        idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        controller.pause().resume()
        idle()
        // After a denial, resuming shows no new dialog, so the latest dialog is still the denied
        // one.
        assertSame(again, ShadowDialog.getLatestDialog())
    }
}
