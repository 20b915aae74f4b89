package com.miretra.uninstaller

import android.app.Activity
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.miretra.uninstaller.adapter.PackageAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Installs an app into Robolectric's package manager, with its size in the storage stats. Its cache
 * is counted inside its data bytes, as the platform reports them.
 */
fun installApp(label: String, packageName: String, size: Long?, installTime: Long = 0, system: Boolean = false,
               cache: Long = 0) {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        firstInstallTime = installTime
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
    })
    if (size != null) {
        val stats = context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        shadowOf(stats).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(),
                StorageStats().apply { codeBytes = size; dataBytes = cache; cacheBytes = cache })
    }
}

/** Starts the launcher activity through App and waits until the list holds the given number of rows. */
fun startApp(rows: Int): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    idleUntil { it.list.adapter?.itemCount == rows }
}

val Activity.list: RecyclerView
    get() = findViewById(R.id.list_recycler_view)

/** Clicks an item of the list screen's menu. */
fun Activity.clickMenu(id: Int) {
    findViewById<Toolbar>(R.id.list_toolbar).menu.performIdentifierAction(id, 0)
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds; the apps are fetched off the main thread. */
fun idleUntil(condition: () -> Boolean) {
    repeat(200) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The rows the list shows, each as "name: size text", bound one by one so rows off screen count too. */
fun RecyclerView.rows(): List<String> = (adapter as PackageAdapter).let { adapter ->
    (0 until adapter.itemCount).map { position ->
        val row = adapter.createViewHolder(this, 0).also { adapter.bindViewHolder(it, position) }.itemView
        "${row.findViewById<TextView>(R.id.package_item_name).text}: " +
                "${row.findViewById<TextView>(R.id.package_item_size).text}"
    }
}
