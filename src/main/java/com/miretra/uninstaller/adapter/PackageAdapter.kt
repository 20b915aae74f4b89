/*
 * Feeds a RecyclerView with ApplicationAdapterItem rows, building each PackageLayout holder with
 * the selection callback and binding it by position from the applications list. New data goes
 * through updateApplications, which diffs the current list against the new one before swapping it
 * in, so the view gets per-row inserts, removes, moves and changes instead of a full refresh.
 */
package com.miretra.uninstaller.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.miretra.uninstaller.view.PackageLayout
import com.miretra.uninstaller.viewmodel.ListApplicationsViewModel.ApplicationAdapterItem

@Suppress("LeakingThis")
class PackageAdapter(private val onApplicationSelected: (ApplicationAdapterItem) -> Unit)
    : RecyclerView.Adapter<PackageLayout>() {

    /**
     * Every adapter callback reads this list; assigning it directly instead of through
     * updateApplications sends no change notification to the RecyclerView.
     */
    var applications: List<ApplicationAdapterItem> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PackageLayout =
        PackageLayout(parent, onApplicationSelected)

    override fun onBindViewHolder(
        holder: PackageLayout,
        position: Int
    ) {
        // An out-of-range position yields null, and the holder then keeps whatever it showed
        // before.
        getItem(position)?.let { application ->
            holder.display(application)
        }
    }

    override fun getItemCount(): Int = applications.size

    private fun getItem(position: Int): ApplicationAdapterItem? = applications.getOrNull(position)

    fun updateApplications(newApplications: List<ApplicationAdapterItem>) {
        val diffResult = DiffUtil.calculateDiff(object: DiffUtil.Callback() {
            override fun areContentsTheSame(oldItemPosition: Int,
                                            newItemPosition: Int): Boolean {
                val oldItem = applications.getOrNull(oldItemPosition)
                val newItem = newApplications.getOrNull(newItemPosition)
                return oldItem != null && newItem != null && oldItem == newItem
            }

            override fun getOldListSize(): Int = applications.size

            override fun getNewListSize(): Int = newApplications.size

            override fun areItemsTheSame(oldItemPosition: Int,
                                         newItemPosition: Int): Boolean {
                val oldItem = applications.getOrNull(oldItemPosition)
                val newItem = newApplications.getOrNull(newItemPosition)
                // Rows count as the same item when their package names match, so an entry for the
                // same package with other differing data becomes a change rather than a remove
                // plus insert.
                return oldItem != null
                        && newItem != null
                        && oldItem.application.packageName == newItem.application.packageName
            }
        })
        // The list is swapped before dispatch because the notifications make the RecyclerView
        // rebind rows, and binding reads applications.
        applications = newApplications
        diffResult.dispatchUpdatesTo(this)
    }
}
