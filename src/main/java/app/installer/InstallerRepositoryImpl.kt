/*
 * Installs bundled game content into the app's private storage. It decrypts packaged archives and
 * unpacks them into Minecraft content folders, unpacks a native archive chosen for the device ABI,
 * and writes a server list file. Every install method wraps its work in runCatching, so failures
 * are logged rather than propagated, and the matching App flag is set only after the whole step
 * completes. The target directories are created when the repository is constructed, and no mutable
 * fields are shared, so the install methods can be called in any order.
 */
package app.installer

import android.content.Context
import android.os.Build
import android.util.Log
import app.model.ServerEntry
import com.mcal.moddedpe.App
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipInputStream

/**
 * Uses the Context for its files directory, its assets and the App flag setters.
 */
class InstallerRepositoryImpl (
    private val context: Context
) : InstallerRepository {

    /**
     * Created eagerly when the repository is constructed, so installNatives can write entries
     * without checking for the root first.
     */
    private val nativeDir = File(context.filesDir, "native").apply { if (!exists()) mkdirs() }
    /**
     * filesDir.parentFile is the app's data directory, so this resolves to a games/com.mojang
     * folder next to files, not inside it.
     */
    private val mojangDir = File("${context.filesDir.parentFile}/games/com.mojang").apply { if (!exists()) mkdirs() }
    /**
     * The pack and world folders below are initialized in declaration order after mojangDir, and
     * mkdirs would also create it if it were missing.
     */
    private val worldsDir = File(mojangDir, "minecraftWorlds").apply { if (!exists()) mkdirs() }
    private val skinPacksDir = File(mojangDir, "skin_packs").apply { if (!exists()) mkdirs() }
    private val behaviorPacksDir = File(mojangDir, "behavior_packs").apply { if (!exists()) mkdirs() }
    private val resourcePacksDir = File(mojangDir, "resource_packs").apply { if (!exists()) mkdirs() }

    private companion object {
        val TAG = InstallerRepositoryImpl::class.java.simpleName
    }

    override suspend fun installBehaviors() {
        runCatching {
            Log.d(TAG, "Starting behaviors installation...")
            // A null result from the decryptor becomes an exception, so onFailure runs and the
            // installed flag stays unset.
            val decrypted = AssetDecryptor.decrypt(context, "resources/behavior_packs.dat")
                ?: throw Exception("Failed to decrypt behaviors asset")

            Log.d(TAG, "Behaviors decryption successful, extracting ZIP...")
            // The whole decrypted archive is held in memory as a byte array and read from there.
            ZipInputStream(ByteArrayInputStream(decrypted)).use { zipIn ->
                var counter = 0
                // nextEntry returns null at the end of the archive, which ends the sequence; an
                // archive with no entries extracts nothing but still counts as success.
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    val outFile = File(behaviorPacksDir, entry.name)
                    // Directory entries only create the folder; no stream is opened for them.
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        // Parents are created here because a file entry can come before, or
                        // without, its directory entry.
                        outFile.parentFile?.mkdirs()
                        // copyTo stops at the end of the current entry; use closes only the output
                        // file and leaves zipIn open for the next entry.
                        FileOutputStream(outFile).use { output -> zipIn.copyTo(output) }
                    }
                    // The permission flags are applied to both files and folders, and their
                    // boolean results are ignored.
                    outFile.setReadable(true)
                    outFile.setWritable(true)
                    outFile.setExecutable(true)
                    // Skips any unread remainder of the entry before the sequence asks for the
                    // next one.
                    zipIn.closeEntry()
                    // Give other coroutines a chance to run every 10 entries
                    if (++counter % 10 == 0) yield()
                }
                Log.d(TAG, "Extracted $counter behavior files")
            }
        }.onSuccess {
            Log.d(TAG, "Behaviors installation completed successfully")
            // Reached only after every entry has been written without an exception.
            App.setBehaviorsInstalled(context, true)
        }.onFailure { err ->
            if (err is CancellationException) throw err
            // Any non-cancellation error is logged and swallowed, so callers cannot tell this step
            // failed except that the flag stays unset.
            Log.e(TAG, "Failed installing behaviors: $err")
            err.printStackTrace()
        }
    }

    override suspend fun installSkins() {
        runCatching {
            Log.d(TAG, "Starting skins installation...")
            val decrypted = AssetDecryptor.decrypt(context, "resources/skin_packs.dat")
                ?: throw Exception("Failed to decrypt skins asset")

            Log.d(TAG, "Skins decryption successful, extracting ZIP...")
            ZipInputStream(ByteArrayInputStream(decrypted)).use { zipIn ->
                var counter = 0
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    val outFile = File(skinPacksDir, entry.name)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { output -> zipIn.copyTo(output) }
                    }
                    outFile.setReadable(true)
                    outFile.setWritable(true)
                    outFile.setExecutable(true)
                    zipIn.closeEntry()
                    if (++counter % 10 == 0) yield()
                }
                Log.d(TAG, "Extracted $counter skin files")
            }
        }.onSuccess {
            Log.d(TAG, "Skins installation completed successfully")
            App.setSkinsInstalled(context, true)
        }.onFailure { err ->
            if (err is CancellationException) throw err
            Log.e(TAG, "Failed installing skins: $err")
            err.printStackTrace()
        }
    }

    override suspend fun installServers() {
        runCatching {
            // The same com.mojang root as mojangDir, built again here because mojangDir has no
            // minecraftpe child field.
            val minecraftPeDir = File("${context.filesDir.parentFile}/games/com.mojang/minecraftpe")
            if (!minecraftPeDir.exists()) minecraftPeDir.mkdirs()
            val serverFile = File(minecraftPeDir, "external_servers.txt")

            // FileOutputStream truncates an existing file, so every call rewrites the list from
            // scratch; each line is the one-based index joined directly to the server string, for
            // example ["a", "b"] becomes "1a\n2b\n".
            BufferedWriter(OutputStreamWriter(FileOutputStream(serverFile), Charsets.UTF_8)).use { writer ->
                loadServers().forEachIndexed { index, server -> writer.write("${index + 1}$server\n") }
            }
        }.onSuccess { App.setServersInstalled(context, true) }
        .onFailure { err -> Log.e(TAG, "Failed installing servers: $err") }
    }

    override suspend fun installResources() {
        runCatching {
            Log.d(TAG, "Starting resources installation...")
            val decrypted = AssetDecryptor.decrypt(context, "resources/resource_packs.dat")
                ?: throw Exception("Failed to decrypt resources asset")

            Log.d(TAG, "Resources decryption successful, extracting ZIP...")
            ZipInputStream(ByteArrayInputStream(decrypted)).use { zipIn ->
                var counter = 0
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    val outFile = File(resourcePacksDir, entry.name)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { output -> zipIn.copyTo(output) }
                    }
                    outFile.setReadable(true)
                    outFile.setWritable(true)
                    outFile.setExecutable(true)
                    zipIn.closeEntry()
                    if (++counter % 10 == 0) yield()
                }
                Log.d(TAG, "Extracted $counter resource files")
            }
        }.onSuccess {
            Log.d(TAG, "Resources installation completed successfully")
            App.setResourcesInstalled(context, true)
        }.onFailure { err ->
            if (err is CancellationException) throw err
            Log.e(TAG, "Failed installing resources: $err")
            err.printStackTrace()
        }
    }

    override suspend fun installWorlds() {
        runCatching {
            Log.d(TAG, "Starting World installation...")
            val decrypted = AssetDecryptor.decrypt(context, "resources/worlds.dat")
                ?: throw Exception("Failed to decrypt worlds asset")

            // Same extraction loop as the pack installers, but it neither counts entries nor
            // yields between them.
            ZipInputStream(ByteArrayInputStream(decrypted)).use { zipIn ->
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    val outFile = File(worldsDir, entry.name)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { zipIn.copyTo(it) }
                    }
                    outFile.setReadable(true)
                    outFile.setWritable(true)
                    outFile.setExecutable(true)
                    zipIn.closeEntry()
                }
            }
        }.onSuccess { App.setWorldsInstalled(context, true) }
        .onFailure{ Log.e(TAG, "Failed installing worlds: $it") }
    }

    /**
     * Unlike the pack installers, the native archive is read straight from the assets without
     * decryption.
     */
    override suspend fun installNatives() {
        runCatching {
            // The asset path depends on the device ABI; see getNativeZipPath.
            ZipInputStream(context.assets.open(getNativeZipPath())).use { zipIn ->
                generateSequence { zipIn.nextEntry }.forEach { entry ->
                    val outFile = File(nativeDir, entry.name)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { output -> zipIn.copyTo(output) }
                    }
                    outFile.setReadable(true)
                    outFile.setWritable(true)
                    outFile.setExecutable(true)
                    zipIn.closeEntry()
                }
            }
        }.onSuccess { App.setNativesInstalled(context, true) }
        .onFailure { Log.e(TAG, "Failed installing natives: $it") }
    }

    /**
     * Checks run top to bottom: a device listing arm64-v8a among its 64-bit ABIs gets arm64.zip;
     * otherwise one listing armeabi among its 32-bit ABIs, or whose CPU_ABI is anything but
     * arm64-v8a, gets arm.zip, for example a 32-bit device reporting armeabi-v7a; only the
     * remaining case falls back to arm64.zip.
     */
    fun getNativeZipPath() = when {
        Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a") -> "resources/arm64.zip"
        Build.SUPPORTED_32_BIT_ABIS.contains("armeabi") ||
                Build.CPU_ABI != "arm64-v8a" -> "resources/arm.zip"
        else -> "resources/arm64.zip"
    }

    /**
     * A missing asset or malformed JSON throws here, and the exception is caught by the
     * runCatching in installServers.
     */
    fun loadServers(): List<String> {
        val jsonData = context.assets.open("resources/servers.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The default Json instance rejects keys that ServerEntry does not declare, so extra
        // fields in the asset make decoding fail.
        return Json.decodeFromString<ServerEntry>(jsonData).servers
    }
}
