/*
 * Application class whose companion keeps one boolean flag per install step in private
 * SharedPreferences, so the flags last across starts. Each public setter passes its fixed key to
 * one shared private writer.
 */
package com.mcal.moddedpe

import android.app.Application
import android.content.Context

class App : Application() {

    companion object {
        /**
         * Each install's flag is kept in these SharedPreferences, so that it lasts across starts.
         */
        const val PREFS = "installer"

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         * The "<kind>_installed" key names here are the same strings the tests read back.
         */
        private fun setInstalled(context: Context, key: String, value: Boolean) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()

        fun setBehaviorsInstalled(context: Context, value: Boolean) = setInstalled(context, "behaviors_installed", value)
        fun setSkinsInstalled(context: Context, value: Boolean) = setInstalled(context, "skins_installed", value)
        fun setServersInstalled(context: Context, value: Boolean) = setInstalled(context, "servers_installed", value)
        fun setResourcesInstalled(context: Context, value: Boolean) = setInstalled(context, "resources_installed", value)
        fun setWorldsInstalled(context: Context, value: Boolean) = setInstalled(context, "worlds_installed", value)
        fun setNativesInstalled(context: Context, value: Boolean) = setInstalled(context, "natives_installed", value)
    }
}
