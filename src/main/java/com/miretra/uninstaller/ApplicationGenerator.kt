/*
 * Builds the list of installed non-system applications, each with its label, package name, first
 * install time and storage size. getApplications lists packages, drops those whose re-read info
 * has FLAG_SYSTEM set, drops any whose PackageInfo can't be loaded, and suspends once per package
 * while its size is measured. getSize uses StorageStatsManager on API 26 and up, or a reflected
 * getPackageSizeInfo call with a callback below that; both give null when measurement fails.
 * getNeedsPermission separately checks whether the usage-stats app op is granted to this app.
 */
package com.miretra.uninstaller

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.os.Build
import android.os.Process
import android.os.RemoteException
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import com.miretra.uninstaller.model.Application
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ApplicationGenerator(private val context: Context) {
    private val packageManager: PackageManager
        get() = context.packageManager

    /**
     * filter and mapNotNull are inline, so the suspending getSize call is allowed inside them and
     * sizes are measured one package at a time, in list order.
     */
    suspend fun getApplications() = packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
            .filter {
                // Remove system apps
                val details = try {
                    packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA)
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                // Keeps the entry when its details can't be re-read or FLAG_SYSTEM is clear, as
                // isUserApp returns true only in that case.
                details == null || details.isUserApp()
            }
            .mapNotNull {
                val packageName = it.packageName
                // A package removed between listing and this lookup is left out of the result, not
                // given a placeholder timestamp.
                val installTimestamp = try {
                    val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                    packageInfo.firstInstallTime
                } catch (e: PackageManager.NameNotFoundException) {
                    return@mapNotNull null
                }

                // The size argument may be null when getSize could not measure the package.
                Application(it.loadLabel(packageManager).toString(), packageName,
                        installTimestamp, getSize(it))
            }

    /**
     * On API 28 this takes getSizeOreo; on API 25 it takes the reflection path.
     */
    internal suspend fun getSize(applicationInfo: ApplicationInfo): Long? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSizeOreo(applicationInfo)
        } else {
            getSizePreOreo(applicationInfo)
        }
    }

    /**
     * Returns true whenever the op's mode is anything but MODE_ALLOWED, and false below API 21,
     * where no check is made.
     */
    fun getNeedsPermission(): Boolean {
        // return false on pre-Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        // Starts as true so that either caught lookup failure reports the permission as needed.
        var result = true

        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

            val mode = when {
                Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT -> appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
                else -> AppOpsManager.MODE_ALLOWED
            }
            result = mode != AppOpsManager.MODE_ALLOWED
        } catch (e: PackageManager.NameNotFoundException) {
            // assume the permission is missing
        } catch (e: SecurityException) {
            // assume the permission is missing
        }

        return result
    }

    /**
     * The coroutine resumes either from the observer callback or from one of the catch blocks,
     * which resume with null.
     */
    internal suspend fun getSizePreOreo(applicationInfo: ApplicationInfo) = suspendCoroutine<Long?> {
        continuation ->
        try {
            // Looked up by name and parameter types on the runtime PackageManager class; if no
            // such method exists, NoSuchMethodException leads to a null result.
            val getPackageSizeInfo = packageManager.javaClass.getMethod(
                    "getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
            getPackageSizeInfo.invoke(packageManager, applicationInfo.packageName, object : IPackageStatsObserver.Stub() {
                @Throws(RemoteException::class)
                override fun onGetStatsCompleted(pStats: PackageStats, succeeded: Boolean) {
                    // Code 10 MB, data 4 MB and cache 1 MB give 15 MB.
                    val size = pStats.codeSize + pStats.dataSize + pStats.cacheSize
                    continuation.resume(size)
                }
            })
        } catch (e: SecurityException) {
            e.printStackTrace()
            continuation.resume(null)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            continuation.resume(null)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            continuation.resume(null)
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            continuation.resume(null)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            continuation.resume(null)
        }
    }

    /**
     * queryStatsForPackage blocks and returns directly, so the continuation is resumed before the
     * block ends; suspendCoroutine only wraps that call.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    internal suspend fun getSizeOreo(applicationInfo: ApplicationInfo) = suspendCoroutine<Long?> {
        continuation ->
        val storageStatsManager =
            context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager

        // An unknown package, an I/O error or missing access each collapse to null.
        val storageStats: StorageStats? = try {
            storageStatsManager.queryStatsForPackage(
                StorageManager.UUID_DEFAULT,
                applicationInfo.packageName,
                Process.myUserHandle()
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }

        if (storageStats != null) {
            val packageSize: Long = storageStats.appBytes
            // dataBytes already includes the cache, which pre-Oreo dataSize leaves out.
            val dataSize: Long = storageStats.dataBytes - storageStats.cacheBytes
            val cacheSize: Long = storageStats.cacheBytes

            // appBytes 20, dataBytes 8 and cacheBytes 3 give dataSize 5 and a total of 28, which
            // equals appBytes plus dataBytes.
            continuation.resume(packageSize + dataSize + cacheSize)
        } else {
            continuation.resume(null)
        }
    }
}

// True when FLAG_SYSTEM is not set. Not named isSystemApp: the framework's hidden member of that
// name would shadow it where the compile-time Android jar has hidden API.
internal fun ApplicationInfo.isUserApp() = (flags and ApplicationInfo.FLAG_SYSTEM) == 0
