/*
 * Result of a flag fetch: the values, plus whether that result is partial.
 */
package analytics

data class FlagFetch(val values: Map<String, FlagValue>, val partial: Boolean)
