package com.miretra.uninstaller

import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAppAndShowsList() {
        installApp("Alpha", "com.example.alpha", 1_500_000)
        installApp("Settings", "com.example.settings", 2_000, system = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list_recycler_view)
        idleUntil { println(list.rows()); list.childCount == 2 }
    }
}
