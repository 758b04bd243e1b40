/*
 * Persists the chosen download server in private shared preferences under its enum name; set
 * writes it with apply, and get reads it back into the enum.
 */
package com.valronia

import android.content.Context

/**
 * The persisted choice of download server. Defaults to [Server.ONE].
 */
object DownloadServers {

    enum class Server { ONE, TWO }

    private const val PREFS_NAME = "download_server_prefs"
    private const val KEY_PREFERRED = "preferred_server"

    /**
     * A missing key or any stored value other than TWO yields ONE.
     */
    fun get(context: Context): Server =
        when (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PREFERRED, "ONE")) {
            "TWO" -> Server.TWO
            else -> Server.ONE
        }

    fun set(context: Context, server: Server) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_PREFERRED, server.name).apply()
    }
}
