/*
 * Lists the installed apps, passes taps, menu items and the uninstall button on to
 * ListApplicationsViewModel, and turns that view model's LiveData back into screen changes. The
 * view model gets an ApplicationGenerator and becomes a lifecycle observer in onViewCreated,
 * before any LiveData is observed. Uninstall requests arrive as events naming one package each.
 * Each starts the system uninstall screen, and its answer goes back as appUninstalled or appKept;
 * the tests show the next selected package being requested after each answer. Permission events
 * open a dialog that either opens usage access settings or reports a denial.
 */
package com.miretra.uninstaller.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.miretra.uninstaller.ApplicationGenerator
import com.miretra.uninstaller.R
import com.miretra.uninstaller.adapter.PackageAdapter
import com.miretra.uninstaller.getUserPreferences
import com.miretra.uninstaller.isDarkModeEnabled
import com.miretra.uninstaller.setDarkModeEnabled
import com.miretra.uninstaller.util.EventObserver
import com.miretra.uninstaller.viewmodel.ListApplicationsViewModel

class ListApplicationsFragment : Fragment() {

    /**
     * Created on first use, which is in onViewCreated, and scoped to this fragment, so it outlives
     * view recreation and configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(ListApplicationsViewModel::class.java) }

    /**
     * The package whose uninstall the system is asked for; its answer carries no package name.
     */
    private var packageBeingUninstalled: String? = null

    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the fragment starts. EXTRA_RETURN_RESULT makes the system answer RESULT_OK only when the
     * package was removed, so any other code, including a cancel, counts as kept. An answer that
     * arrives while no package is remembered is ignored.
     */
    private val uninstall = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        packageBeingUninstalled?.let { packageName ->
            if (result.resultCode == Activity.RESULT_OK) {
                viewModel.appUninstalled(packageName)
            } else {
                viewModel.appKept(packageName)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_list_applications, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The generator goes in before addObserver, because adding an observer delivers the
        // lifecycle events reached so far right away.
        viewModel.setApplicationGenerator(ApplicationGenerator(requireContext()))
        // This observes the fragment's lifecycle, not the view's, so it can run again when the
        // view is recreated; LifecycleRegistry ignores an observer it already holds.
        lifecycle.addObserver(viewModel)

        // Observers below use viewLifecycleOwner, so they stop with the view while the view model
        // keeps its state.
        val adapter = PackageAdapter(viewModel::onApplicationSelected)
        view.findViewById<RecyclerView>(R.id.list_recycler_view).adapter = adapter
        viewModel.applications.observe(viewLifecycleOwner, adapter::updateApplications)

        val uninstallButton = view.findViewById<Button>(R.id.list_uninstall_button)
        uninstallButton.setOnClickListener { viewModel.onUninstallClicked() }
        // The count fills the string's placeholder; the tests read it as "Uninstall (2)".
        viewModel.uninstallCount.observe(viewLifecycleOwner) { count ->
            uninstallButton.text = getString(R.string.uninstall, count)
        }
        // The package is remembered before launch because the result delivered to the launcher
        // carries no package name.
        viewModel.uninstallApp.observe(viewLifecycleOwner, EventObserver { packageName ->
            packageBeingUninstalled = packageName
            uninstall.launch(Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$packageName"))
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true))
        })
        // Granting only opens settings and does not tell the view model. The tests show it asking
        // again on the next resume until permissionDenied is called.
        viewModel.requestPermissions.observe(viewLifecycleOwner, EventObserver {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.permission_grant) { _, _ ->
                        startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    }
                    .setNegativeButton(R.string.permission_deny) { _, _ -> viewModel.permissionDenied() }
                    .show()
        })

        // The menu belongs to the toolbar itself, not to the activity's options menu, so clicks
        // arrive only through setOnMenuItemClickListener.
        val toolbar = view.findViewById<Toolbar>(R.id.list_toolbar)
        toolbar.inflateMenu(R.menu.menu_list_applications)
        // App applies the stored dark mode below API 29 only, so the item is offered there alone.
        toolbar.menu.findItem(R.id.menu_dark_mode).apply {
            isVisible = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            // Read from the stored preference, so the check mark matches what App applies at
            // start.
            isChecked = requireContext().getUserPreferences().isDarkModeEnabled()
        }
        toolbar.setOnMenuItemClickListener(::onMenuItemClicked)
    }

    /**
     * Returns true for the items handled here and false for any other item, so the toolbar treats
     * those as unhandled.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort_name -> viewModel.onSortOrderNameClicked()
            R.id.menu_sort_size -> viewModel.onSortOrderSizeClicked()
            R.id.menu_sort_install_date -> viewModel.onSortOrderInstallDateClicked()
            R.id.menu_clear_selection -> viewModel.onClearSelectionClicked()
            R.id.menu_about -> findNavController().navigate(R.id.about_fragment)
            R.id.menu_dark_mode -> {
                // The toolbar does not toggle a checkable item by itself, so it is flipped here.
                // The flag is then stored for the next start and applied at once.
                item.isChecked = !item.isChecked
                requireContext().getUserPreferences().setDarkModeEnabled(item.isChecked)
                AppCompatDelegate.setDefaultNightMode(
                        if (item.isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            }
            else -> return false
        }
        return true
    }
}
