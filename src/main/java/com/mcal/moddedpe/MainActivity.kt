/*
 * Starts every install step when the activity is created, in a fixed order inside one background
 * coroutine.
 */
package com.mcal.moddedpe

import android.app.Activity
import android.os.Bundle
import app.installer.InstallerRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = InstallerRepositoryImpl(this)
        // Every install runs in one coroutine off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // Inside the coroutine the calls run one after another, each finishing before the next
            // starts. Servers come last, and the activity test waits on that flag as its sign that
            // the run has finished.
            repository.installNatives()
            repository.installBehaviors()
            repository.installSkins()
            repository.installResources()
            repository.installWorlds()
            repository.installServers()
        }
    }
}
