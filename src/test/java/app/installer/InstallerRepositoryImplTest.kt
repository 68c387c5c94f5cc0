/*
 * Robolectric tests that run the installer against the app's data directory and check both the
 * files written and the flags in the shared preferences. The mojang folder sits beside filesDir,
 * under its parent. Build's ABI fields are overwritten by reflection so that each case can drive
 * which native archive is chosen.
 */
package app.installer

import android.content.Context
import android.os.Build
import com.mcal.moddedpe.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallerRepositoryImplTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = InstallerRepositoryImpl(context)
    private val prefs = context.getSharedPreferences(App.PREFS, Context.MODE_PRIVATE)
    private val mojangDir = File(context.filesDir.parentFile, "games/com.mojang")

    /**
     * Replaces both ABI lists and the primary ABI. The values stay in place for later calls in the
     * same test, so each call sets all three again.
     */
    private fun abis(sixtyFour: Array<String>, thirtyTwo: Array<String>, primary: String) {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_64_BIT_ABIS", sixtyFour)
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_32_BIT_ABIS", thirtyTwo)
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", primary)
    }

    @Test
    fun packsThatCannotBeDecryptedStayUninstalled() = runBlocking {
        repository.installBehaviors()
        repository.installSkins()
        repository.installResources()
        repository.installWorlds()
        // With the decryptor returning null, each pack folder is expected to exist but be empty.
        // list() returns null for a missing folder, so the !! would then fail the test.
        for (name in listOf("behavior_packs", "skin_packs", "resource_packs", "minecraftWorlds")) {
            assertEquals(name, 0, File(mojangDir, name).list()!!.size)
        }
        for (key in listOf("behaviors", "skins", "resources", "worlds")) {
            assertFalse(key, prefs.getBoolean("${key}_installed", false))
        }
    }

    @Test
    fun nativesFollowTheDeviceAbis() = runBlocking {
        val nativeDir = File(context.filesDir, "native")
        // A 64-bit list that holds arm64-v8a leads to the arm64-v8a folder. In the next case there
        // are no 64-bit ABIs, and the armeabi-v7a folder is chosen instead.
        abis(arrayOf("arm64-v8a", "x86_64"), arrayOf("armeabi-v7a"), "arm64-v8a")
        repository.installNatives()
        assertTrue(File(nativeDir, "arm64-v8a/placeholder.txt").isFile)
        assertTrue(prefs.getBoolean("natives_installed", false))

        abis(arrayOf(), arrayOf("armeabi-v7a", "armeabi"), "armeabi-v7a")
        repository.installNatives()
        assertTrue(File(nativeDir, "armeabi-v7a/placeholder.txt").isFile)

        // Without armeabi, a primary arm64-v8a ABI still picks the arm64 archive.
        abis(arrayOf(), arrayOf("armeabi-v7a"), "arm64-v8a")
        // Only the chosen archive path is checked here, so no install runs for this case.
        assertEquals("resources/arm64.zip", repository.getNativeZipPath())
    }

    @Test
    fun serversAreWrittenNumberedFromOne() = runBlocking {
        repository.installServers()
        val serverFile = File(mojangDir, "minecraftpe/external_servers.txt")
        // Each entry is written as index:name:host:port, numbered from one, with a newline after
        // every line.
        assertEquals(
            "1:Example One:one.example.com:19132\n2:Example Two:two.example.org:19132\n",
            serverFile.readText()
        )
        assertTrue(prefs.getBoolean("servers_installed", false))
    }

    @Test
    fun serversThatCannotBeWrittenLeaveTheFlagUnset() = runBlocking {
        // A folder at the file's path makes the write fail, and the servers flag must then stay
        // false.
        File(mojangDir, "minecraftpe/external_servers.txt").mkdirs()
        repository.installServers()
        assertFalse(prefs.getBoolean("servers_installed", false))
    }
}
