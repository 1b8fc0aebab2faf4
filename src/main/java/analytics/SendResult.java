/*
 * Enumerates the three outcomes a BatchSender send can report for a batch.
 */
package analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SendResult {
    SENT,
    RETRY,
    DROP;
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
