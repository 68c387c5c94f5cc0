/*
 * Declares six suspending install steps, one per content kind, run from coroutines.
 */
package app.installer

interface InstallerRepository {
    suspend fun installBehaviors()
    suspend fun installSkins()
    suspend fun installServers()
    suspend fun installResources()
    suspend fun installWorlds()
    suspend fun installNatives()
}
