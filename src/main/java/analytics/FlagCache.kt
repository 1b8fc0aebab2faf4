/*
 * Serializable holder for one flag snapshot, defaulting to the shared empty snapshot.
 */
package analytics

import kotlinx.serialization.Serializable

@Serializable
data class FlagCache(val snapshot: FlagSnapshot = FlagSnapshot.EMPTY)
