/*
 * Stand-in for the app's asset decryptor. The packed .dat assets are hidden from a reader on
 * purpose, and by this project's rule no working decoder is written: this decodes nothing and
 * returns null, which every caller treats as a failed install.
 */
package app.installer

import android.content.Context

object AssetDecryptor {
    @Suppress("UNUSED_PARAMETER")
    fun decrypt(context: Context, path: String): ByteArray? = null
}
