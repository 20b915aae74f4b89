package com.miretra.uninstaller

import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAppOnListScreen() {
        // Checks that the app runs under App, lands on the list destination, and with nothing else
        // installed lists only itself, with no known size.
        val activity = startApp(1)
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(R.id.list_applications_fragment,
                activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(listOf("Uninstaller: unknown"), activity.list.rows())
    }
}
