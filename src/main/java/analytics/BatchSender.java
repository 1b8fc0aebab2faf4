/*
 * Asynchronous contract for delivering a list of analytics events and reporting the batch's
 * SendResult; flushing pending work is optional.
 */
package analytics;

public interface BatchSender {
    @org.jetbrains.annotations.Nullable()
    public Object send(@org.jetbrains.annotations.NotNull()
    java.util.List<AnalyticsEvent> events, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super SendResult> $completion);
    
    /**
     * Flushes pending work. No-op by default.
     */
    public default void flush() {
    }
}
