package analytics;

/**
 * Null-object implementation of {@link EventTracker}. Tracking does nothing
 * and always yields null.
 */
public final class NullEventTracker implements EventTracker {
    /**
     * Shared singleton; the constructor is private, so this is the only instance.
     */
    @org.jetbrains.annotations.NotNull()
    public static final analytics.NullEventTracker INSTANCE = new analytics.NullEventTracker();
    /**
     * Static and never assigned here, so isEnabled stays false.
     */
    private static boolean enabled;
    
    private NullEventTracker() {
        super();
    }
    
    @java.lang.Override()
    public boolean isEnabled() {
        return enabled;
    }
    
    @java.lang.Override()
    public void flush() {
        EventTracker.super.flush();
    }
    
    @org.jetbrains.annotations.Nullable()
    @java.lang.Override()
    public java.lang.Object track(@org.jetbrains.annotations.NotNull()
    java.lang.String distinctId, @org.jetbrains.annotations.Nullable()
    java.util.Map<java.lang.String, ? extends java.lang.Object> personProperties, @org.jetbrains.annotations.NotNull()
    kotlin.coroutines.Continuation<? super analytics.FlagFetch> $completion) {
        // Returns null immediately without suspending, ignoring the distinct id and person properties.
        return null;
    }
}
