/*
 * RecyclerView row that shows an app's icon, name and checkbox, plus either its size or its
 * install date, chosen by the item's sort order. display binds an item: it loads the icon on an IO
 * thread and sets it on the main thread. It also stores the item so that row and checkbox clicks
 * pass it to listener. Each new display cancels the previous icon load, so a recycled row does not
 * receive an icon meant for an earlier app.
 */
package com.miretra.uninstaller.view

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miretra.uninstaller.R
import com.miretra.uninstaller.model.SortOrder
import com.miretra.uninstaller.model.getIcon
import com.miretra.uninstaller.util.FormatUtils
import com.miretra.uninstaller.viewmodel.ListApplicationsViewModel
import com.miretra.uninstaller.viewmodel.ListApplicationsViewModel.ApplicationAdapterItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PackageLayout(parent: ViewGroup,
                    private val listener: (ListApplicationsViewModel.ApplicationAdapterItem) -> Unit) :
        RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.package_item,
                        parent,
                        false
                )
        ) {

    /**
     * These getters run findViewById on every access rather than caching the view.
     */
    private val packageItemIcon: ImageView
        get() = itemView.findViewById(R.id.package_item_icon)
    private val packageItemName: TextView
        get() = itemView.findViewById(R.id.package_item_name)
    private val packageItemSize: TextView
        get() = itemView.findViewById(R.id.package_item_size)
    private val packageItemSelected: CheckBox
        get() = itemView.findViewById(R.id.package_item_selected)
    private val context: Context
        get() = itemView.context

    /**
     * Icon-loading coroutine of the current binding. It runs in GlobalScope, so only the next
     * display cancels it.
     */
    private var job: Job? = null

    /**
     * Must be set by display before any click, since both click listeners read it.
     */
    private lateinit var applicationItem: ApplicationAdapterItem

    fun display(item: ApplicationAdapterItem) {
        applicationItem = item
        val application = item.application
        job?.cancel()
        job = GlobalScope.launch(Dispatchers.Main) {
            val drawable = withContext(Dispatchers.IO) { application.getIcon(context.packageManager) }
            // Skips setting the icon if a later display cancelled this job while the icon was
            // loading.
            if (!isActive)
                return@launch
            packageItemIcon.setImageDrawable(drawable)
        }
        packageItemName.text = application.name
        packageItemSelected.isChecked = item.isChecked
        when {
            item.sortOrder is SortOrder.Name || item.sortOrder is SortOrder.Size -> {
                packageItemSize.text =
                        if (application.size != null && application.size > 0) {
                            FormatUtils.getFormatedSizeFromBytes(context, application.size)
                        } else {
                            context.getString(R.string.unknown)
                        }
                packageItemSize.visibility = View.VISIBLE
            }
            item.sortOrder is SortOrder.FirstInstall -> {
                packageItemSize.text = DateUtils.formatDateTime(
                        context,
                        application.installTime ?: 0,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR
                )
                packageItemSize.visibility = View.VISIBLE
            }
        }
    }

    init {
        // Both listeners read applicationItem at click time, so they report whatever item the row
        // currently shows.
        itemView.setOnClickListener {
            listener(applicationItem)
        }
        packageItemSelected.setOnClickListener {
            listener(applicationItem)
        }
    }
}
