/*
 * Serializable model holding a list of server strings for kotlinx.serialization.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerEntry(val servers: List<String>)
