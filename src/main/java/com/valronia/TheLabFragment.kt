/*
 * Shows two independent status panels: whether a newer app release exists, and the device's public
 * IP details. Once the view exists, an update check reports back through a callback that picks one
 * of three UpdateResult branches. Meanwhile a coroutine tied to the view lifecycle fetches IP JSON
 * off the main thread. Both paths hide their progress bar and reveal their section only after a
 * result or failure arrives, and each checks isAdded first so a detached fragment is not touched.
 */
package com.valronia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.URL

class TheLabFragment : Fragment() {

    /**
     * Endpoint returning a single JSON object whose fields are read by key in the lookup below.
     */
    private val ipCheckUrl = "https://wtfismyip.com/json"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_the_lab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val versionProgress = view.findViewById<ProgressBar>(R.id.version_progress)
        val versionText     = view.findViewById<TextView>(R.id.version_text)
        val updateButton    = view.findViewById<Button>(R.id.update_button)
        val notesTitle      = view.findViewById<TextView>(R.id.notes_title)
        val notesText       = view.findViewById<TextView>(R.id.notes_text)

        val ipProgress      = view.findViewById<ProgressBar>(R.id.ip_progress)
        val ipSection       = view.findViewById<LinearLayout>(R.id.ip_section)
        val ipText          = view.findViewById<TextView>(R.id.ip_text)
        val locationText    = view.findViewById<TextView>(R.id.location_text)
        val ispText         = view.findViewById<TextView>(R.id.isp_text)
        val torText         = view.findViewById<TextView>(R.id.tor_text)
        val kenyaText       = view.findViewById<TextView>(R.id.kenya_text)

        // Version check
        UpdateChecker.checkDetailed(requireContext()) { result ->
            if (!isAdded || this@TheLabFragment.view == null) return@checkDetailed
            // The callback can arrive after the user leaves; the guard above returns early then,
            // since requireContext throws once the fragment is detached.
            versionProgress.visibility = View.GONE

            when (result) {
                is UpdateResult.Available -> {
                    versionText.text = "🚀 New version available: ${result.info.versionName}"
                    // The ARGB literal exceeds Int range, so Kotlin types it as Long, and toInt
                    // keeps the same 32 color bits.
                    versionText.setTextColor(0xFFF5C518.toInt())
                    showNotes(notesText, notesTitle, result.info)
                    updateButton.visibility = View.VISIBLE
                    // The listener captures result.info, so the download page opened matches the
                    // version shown in the text.
                    updateButton.setOnClickListener {
                        UpdateChecker.openDownloadPage(requireContext(), result.info)
                    }
                }
                is UpdateResult.UpToDate -> {
                    val installed = UpdateChecker.installedVersionName(requireContext())
                    versionText.text = "✅ You're on the latest version (v$installed)"
                    versionText.setTextColor(0xFF4CAF50.toInt())
                    showNotes(notesText, notesTitle, result.latest)
                }
                // Failed is matched as an object rather than with is, and leaves the text in its
                // default color with no notes.
                UpdateResult.Failed -> {
                    versionText.text = "Could not check for updates"
                }
            }
            // Revealed after every branch, so the user always sees some version status once the
            // check returns.
            versionText.visibility = View.VISIBLE
        }

        // IP Lookup
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The network read and parsing run on the IO dispatcher; any failure, including
                // malformed JSON, lands in the catch below.
                val json = withContext(Dispatchers.IO) {
                    JSONObject(URL(ipCheckUrl).readText())
                }
                // Returns without touching views if the fragment was detached while the request
                // ran.
                if (!isAdded) return@launch

                // Missing keys fall back to Unknown instead of throwing, so a partial response
                // still fills every row.
                val ip      = json.optString("YourFuckingIPAddress", "Unknown")
                val loc     = json.optString("YourFuckingLocation",  "Unknown")
                val isp     = json.optString("YourFuckingISP",       "Unknown")
                val isTor   = json.optBoolean("YourFuckingTorExit", false)
                // Uppercasing makes the comparison below case-insensitive; an absent code becomes
                // empty and hides the extra row.
                val country = json.optString("YourFuckingCountryCode", "").uppercase()

                ipProgress.visibility   = View.GONE
                ipSection.visibility    = View.VISIBLE
                ipText.text             = "IP: $ip"
                locationText.text       = "Location: $loc"
                ispText.text            = "ISP: $isp"
                torText.text            = "Tor Exit: ${if (isTor) "Yes" else "No"}"
                // Shown only when the code equals KE; for example, ke becomes KE and shows it,
                // while US hides it.
                kenyaText.visibility    = if (country == "KE") View.VISIBLE else View.GONE

            } catch (e: Exception) {
                if (!isAdded) return@launch
                // On failure only the IP row gets a message; the other rows keep their layout
                // text.
                ipProgress.visibility   = View.GONE
                ipSection.visibility    = View.VISIBLE
                ipText.text             = "Could not determine your location"
            }
        }
    }

    /**
     * Adds bullet notes only when changes is non-empty, e.g. ["Fix", "New UI"] becomes two lines,
     * each prefixed by a bullet; otherwise the title and notes keep the visibility the layout set.
     */
    private fun showNotes(notesText: TextView, notesTitle: TextView, info: UpdateInfo?) {
        if (info != null && info.changes.isNotEmpty()) {
            notesText.text    = info.changes.joinToString("\n") { "• $it" }
            notesTitle.visibility = View.VISIBLE
            notesText.visibility  = View.VISIBLE
        }
    }
}
