/*
 * Shows an about screen whose views are looked up in the inflated layout on every property access,
 * so those getters work only while the view exists. onViewCreated enlarges one fixed phrase in the
 * bio, wires the toolbar's navigation icon to navigate up, and registers the fragment as click
 * listener for four link views. onClick maps the clicked view's id to a web address and opens it
 * with an ACTION_VIEW intent.
 */
package com.miretra.uninstaller.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.miretra.uninstaller.R
import com.miretra.uninstaller.util.findRange

class AboutFragment : Fragment(), View.OnClickListener{

    private val toolbar: Toolbar
        get() = requireView().findViewById(R.id.about_toolbar)

    private val githubButton: View
        get() = requireView().findViewById(R.id.about_github_image_view)

    private val twitterButton: View
        get() = requireView().findViewById(R.id.about_twitter_image_view)

    private val donationButton: View
        get() = requireView().findViewById(R.id.about_donation_text_view)

    private val linkedInButton: View
        get() = requireView().findViewById(R.id.about_linkedin_image_view)

    private val aboutTextView: TextView
        get() = requireView().findViewById(R.id.about_uninstaller_text_view)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // When findRange gives null, for example because the phrase is absent from the bio text,
        // the bio is shown unstyled. Otherwise the range's first and second values become the
        // span's start and end, and the phrase is drawn at 1.4 times the surrounding size, so 10sp
        // text becomes 14sp.
        aboutTextView.text = SpannableString(requireContext().getString(R.string.about_bio))
            .also { spannable ->
                spannable.findRange("Jordan Sample")?.let { range ->
                    spannable.setSpan(RelativeSizeSpan(1.4f),
                            range.first, range.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
        }

        toolbar.setNavigationOnClickListener {
            findNavController().navigateUp()
        }
        // All four views share this one listener, so onClick has to tell them apart by id.
        githubButton.setOnClickListener(this)
        twitterButton.setOnClickListener(this)
        donationButton.setOnClickListener(this)
        linkedInButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Any other id returns early without starting anything.
        val url = when (view.id) {
            R.id.about_github_image_view -> "https://github.example/sampleuser"
            R.id.about_twitter_image_view -> "https://twitter.example/sampleuser"
            R.id.about_linkedin_image_view ->"https://linkedin.example/in/sampleuser"
            R.id.about_donation_text_view -> "https://donate.example/sampleuser"
            else -> return
        }
        // startActivity throws ActivityNotFoundException if no app on the device can handle the
        // view intent.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
