/*
 * Holds the state of an uninstaller's list screen: fetched applications, the set of selected
 * package names and the sort order, merged into sorted adapter items that the UI observes. When an
 * observed lifecycle resumes and an ApplicationGenerator has been set, a coroutine fetches the
 * apps and cancels any earlier fetch. Uninstalling walks the selection one package at a time. Each
 * uninstallApp event expects a later call to appUninstalled or appKept, which removes that package
 * and emits the next one until the set is empty.
 */
package com.miretra.uninstaller.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel

import com.miretra.uninstaller.ApplicationGenerator
import com.miretra.uninstaller.model.Application
import com.miretra.uninstaller.model.SortOrder
import com.miretra.uninstaller.util.Event
import com.miretra.uninstaller.util.postEvent

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ListApplicationsViewModel : ViewModel(), LifecycleObserver, CoroutineScope {

    private val job = Job()
    /**
     * launch uses this context, so every fetch coroutine is a child of job and is cancelled along
     * with it in onCleared.
     */
    override val coroutineContext: CoroutineContext = GlobalScope.coroutineContext + job

    private var appsFetchJob: Job? = null
    /**
     * Only permissionDenied sets this, and nothing resets it, so after one denial fetchApps never
     * asks for permission again.
     */
    private var userDeniedPermission = false

    // Whether we are currently uninstalling apps. Reset to false when _applicationsToUninstall is
    // empty.
    private var isUninstalling = false

    private var applicationGenerator: ApplicationGenerator? = null

    private val _uninstallApp = MutableLiveData<Event<String>>()
    private val _requestPermissions = MutableLiveData<Event<Unit>>()

    internal val _applicationsToUninstall = MutableLiveData<Set<String>>(emptySet())
    internal val _applications = MutableLiveData<List<Application>>(emptyList())
    internal val _sortOrder = MutableLiveData<SortOrder>(SortOrder.Name(false))

    val uninstallApp: LiveData<Event<String>>
        get() = _uninstallApp

    val requestPermissions: LiveData<Event<Unit>>
        get() = _requestPermissions

    val applications: LiveData<List<ApplicationAdapterItem>> = MediatorLiveData<List<ApplicationAdapterItem>>().apply {
        // The defaults read the current value of the other two sources, so each callback passes
        // only the value that changed. For example, checking "a" while the order is Size(true)
        // re-sorts by Size(true) and marks "a" checked.
        fun merge(
            apps: List<Application> = _applications.value ?: emptyList(),
            selected: Set<String> = _applicationsToUninstall.value ?: emptySet(),
            order: SortOrder = _sortOrder.value ?: SortOrder.Name(false)
        ) = apps
            .sortedWith(order.comparator)
            .map { ApplicationAdapterItem(it, selected.contains(it.packageName), order) }

        // Each callback rebuilds the whole list. Posted values may coalesce, so observers can see
        // only the last of several quick changes.
        addSource(_sortOrder) { sortOrder -> postValue(merge(order = sortOrder)) }
        addSource(_applications) { applications -> postValue(merge(apps = applications)) }
        addSource(_applicationsToUninstall) { selected -> postValue(merge(selected = selected)) }
    }

    val uninstallCount: LiveData<Int> = MediatorLiveData<Int>().apply {
        // For example, a selection of {"a", "b"} yields 2.
        addSource(_applicationsToUninstall) { postValue(it.size) }
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        fetchApps()
    }

    fun setApplicationGenerator(applicationGenerator: ApplicationGenerator) {
        this.applicationGenerator = applicationGenerator
    }

    private fun fetchApps() {
        applicationGenerator?.let { source ->
            if (source.getNeedsPermission() && !userDeniedPermission) {
                // The permission request is only an event; the fetch below still runs with
                // whatever the source returns.
                _requestPermissions.postEvent()
            }

            // Cancelling the previous fetch before launching keeps repeated resumes from stacking
            // up fetch coroutines.
            appsFetchJob?.cancel()
            appsFetchJob = launch {
                val apps = source.getApplications()
                _applications.postValue(apps)
            }
        }
    }

    fun appUninstalled(app: String) {
        removeFromApplicationsToUninstall(app)
        _applications.postValue(
            _applications.value.orEmpty().toMutableList().apply {
                // Drops every entry with that package name, so a duplicate entry cannot linger in
                // the list.
                removeAll { it.packageName == app }
            }
        )
        // This runs after removeFromApplicationsToUninstall has updated the selection, so the
        // uninstalled app is never picked again.
        continueUninstall()
    }

    fun appKept(app: String) {
        removeFromApplicationsToUninstall(app)
        continueUninstall()
    }

    // Our own package is skipped as long as other apps remain selected
    fun getNextToUninstall(selected: Set<String>) =
        if (selected.isEmpty()) {
            null
        } else if (selected.size == 1) {
            selected.first()
        } else {
            // For example, {"a", "com.miretra.uninstaller"} gives "a", while
            // {"com.miretra.uninstaller"} alone gives that package.
            selected.firstOrNull { it != "com.miretra.uninstaller" }
        }

    private fun removeFromApplicationsToUninstall(packageName: String) {
        (_applicationsToUninstall.value ?: emptySet()).toMutableSet().apply {
            removeAll { it == packageName }

            if (isEmpty()) {
                isUninstalling = false
            }
        }.let {
            // setValue updates the value at once, unlike postValue, so continueUninstall sees the
            // smaller set; it must be called on the main thread.
            _applicationsToUninstall.setValue(it)
        }
    }

    fun onSortOrderNameClicked() {
        // Tapping the active order flips its direction, and tapping another order starts
        // unreversed. For example, Name(false) becomes Name(true), and Size(true) becomes
        // Name(false).
        val sortOrder = _sortOrder.value?.let {
            if (it is SortOrder.Name) {
                SortOrder.Name(!it.revert)
            } else {
                SortOrder.Name(false)
            }
        } ?: SortOrder.Name(false)
        _sortOrder.postValue(sortOrder)
    }

    fun onSortOrderSizeClicked() {
        val sortOrder = _sortOrder.value?.let {
            if (it is SortOrder.Size) {
                SortOrder.Size(!it.revert)
            } else {
                SortOrder.Size(false)
            }
        } ?: SortOrder.Size(false)
        _sortOrder.postValue(sortOrder)
    }

    fun onSortOrderInstallDateClicked() {
        val sortOrder = _sortOrder.value?.let {
            if (it is SortOrder.FirstInstall) {
                SortOrder.FirstInstall(!it.revert)
            } else {
                SortOrder.FirstInstall(false)
            }
        } ?: SortOrder.FirstInstall(false)
        _sortOrder.postValue(sortOrder)
    }

    fun onUninstallClicked() {
        isUninstalling = true
        // With an empty selection, continueUninstall finds nothing and resets isUninstalling at
        // once.
        continueUninstall()
    }

    private fun continueUninstall() {
        // The set's iteration order decides which package comes next; the single-entry case in
        // getNextToUninstall lets our own package go last.
        getNextToUninstall(_applicationsToUninstall.value ?: emptySet())?.let { next ->
            _uninstallApp.postEvent(next)
        } ?: run {
            isUninstalling = false
        }
    }

    fun onApplicationSelected(applicationAdapterItem: ApplicationAdapterItem) {
        (_applicationsToUninstall.value ?: setOf())
            .toMutableSet()
            .apply {
                // isChecked is the row's state when it was rendered, so a click toggles that
                // package in or out of the selection.
                if (applicationAdapterItem.isChecked) {
                    remove(applicationAdapterItem.application.packageName)
                } else {
                    add(applicationAdapterItem.application.packageName)
                }
            }
            .let {
                _applicationsToUninstall.postValue(it)
            }
    }

    fun onClearSelectionClicked() {
        _applicationsToUninstall.postValue(emptySet())
    }

    fun permissionDenied() {
        userDeniedPermission = true
    }

    /**
     * Cancelling job stops any fetch still running so it cannot post to a cleared ViewModel.
     */
    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    /**
     * One row of the list: the app, whether its package is in the selection, and the order the
     * list was sorted by.
     */
    data class ApplicationAdapterItem(
        val application: Application,
        val isChecked: Boolean,
        val sortOrder: SortOrder
    )
}
