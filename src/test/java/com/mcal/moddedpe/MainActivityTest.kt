/*
 * Launches the real activity under Robolectric, waits for the background installs to finish, and
 * checks the flags. Natives and servers are expected to succeed, while the four packs stay unset.
 */
package com.mcal.moddedpe

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startInstallsNativesAndServers() {
        // Sends log output to standard output.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences(App.PREFS, Context.MODE_PRIVATE)
        // The installs run off the main thread; installServers is the last of them.
        repeat(100) { if (!prefs.getBoolean("servers_installed", false)) Thread.sleep(50) }

        // Lists every installed file for inspection only; nothing asserts on this output.
        activity.filesDir.parentFile!!.walk().filter { it.isFile }.forEach { println("Installed: $it") }
        // The wait gives up after 100 polls of 50 ms, about five seconds. A slower run reaches
        // these asserts with the flags still false.
        assertTrue(prefs.getBoolean("natives_installed", false))
        assertTrue(prefs.getBoolean("servers_installed", false))
        for (key in listOf("behaviors", "skins", "resources", "worlds")) {
            assertFalse(key, prefs.getBoolean("${key}_installed", false))
        }
    }
}
