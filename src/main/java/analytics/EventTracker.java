/*
 * Contract for tracking a user by distinct id with optional person properties, asynchronously
 * yielding a nullable FlagFetch, plus an enabled check and an optional flush.
 */
package analytics;

public interface EventTracker {
    @org.jetbrains.annotations.Nullable()
    public Object track(@org.jetbrains.annotations.NotNull()
    java.lang.String distinctId, @org.jetbrains.annotations.Nullable()
    java.util.Map<java.lang.String, ? extends java.lang.Object> personProperties, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super analytics.FlagFetch> $completion);
    
    public boolean isEnabled();
    
    /**
     * Optional flush. No-op by default.
     */
    public default void flush() {
    }
}
