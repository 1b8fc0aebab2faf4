/*
 * Singleton sender that discards every batch: send reports DROP without suspending, and flush
 * keeps the interface's default no-op.
 */
package analytics;

public final class DropBatchSender implements BatchSender {
    @org.jetbrains.annotations.NotNull()
    public static final analytics.DropBatchSender INSTANCE = new analytics.DropBatchSender();
    
    private DropBatchSender() {
        super();
    }
    
    @java.lang.Override()
    public void flush() {
        BatchSender.super.flush();
    }
    
    @org.jetbrains.annotations.Nullable()
    @java.lang.Override()
    public java.lang.Object send(@org.jetbrains.annotations.NotNull()
    java.util.List<AnalyticsEvent> events, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super SendResult> $completion) {
        // The result is returned directly rather than through the continuation, so callers resume
        // immediately; the events list is never read.
        return SendResult.DROP;
    }
}
