/*
 * Opens the about screen from the list menu and checks four things: the destination, that the bio
 * has exactly one enlarged span, that each link view starts an ACTION_VIEW intent with its own
 * address, and that the toolbar's up button leads back to the list.
 */
package com.miretra.uninstaller

import android.content.Intent
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun showsBioOpensLinksAndGoesBack() {
        val activity = startApp(1)
        val navController = activity.findNavController(R.id.nav_host_fragment)
        activity.clickMenu(R.id.menu_about)
        assertEquals(R.id.about_fragment, navController.currentDestination?.id)

        val bio = activity.findViewById<TextView>(R.id.about_uninstaller_text_view).text as Spanned
        // single() fails on zero spans or on more than one, so the test also checks that only one
        // stretch of text is enlarged.
        val larger = bio.getSpans(0, bio.length, RelativeSizeSpan::class.java).single()
        assertEquals("Jordan Sample", bio.substring(bio.getSpanStart(larger), bio.getSpanEnd(larger)))

        mapOf(R.id.about_github_image_view to "https://github.example/sampleuser",
                R.id.about_twitter_image_view to "https://twitter.example/sampleuser",
                R.id.about_linkedin_image_view to "https://linkedin.example/in/sampleuser",
                R.id.about_donation_text_view to "https://donate.example/sampleuser").forEach { (id, url) ->
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity takes the oldest recorded intent off the queue, so each click is
            // checked against its own intent.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // The navigation button is the toolbar's only ImageButton child. Going back can finish on
        // a later looper pass, hence idleUntil.
        val toolbar = activity.findViewById<Toolbar>(R.id.about_toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).single { it is ImageButton }.performClick()
        idleUntil { navController.currentDestination?.id == R.id.list_applications_fragment }
    }
}
