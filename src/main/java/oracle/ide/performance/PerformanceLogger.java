package oracle.ide.performance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs how long keyed pieces of work take. */
public final class PerformanceLogger {
    private static final PerformanceLogger INSTANCE = new PerformanceLogger();
    private static final Logger logger = Logger.getLogger(PerformanceLogger.class.getName());

    // key to System.nanoTime() at startTiming
    private final ConcurrentHashMap<String,Long> starts = new ConcurrentHashMap<String,Long>();

    public static PerformanceLogger get() {
        return INSTANCE;
    }

    public void startTiming(final String key) {
        starts.put(key, System.nanoTime());
    }

    /** Logs the message with the time since startTiming(key), at FINE; a null message logs nothing. */
    public void stopTiming(final String key, final String message) {
        stopTiming(key, message, Integer.MAX_VALUE);
    }

    /** As stopTiming(key, message), but at WARNING when the time passes thresholdMillis. */
    public void stopTiming(final String key, final String message, final int thresholdMillis) {
        final Long start = starts.remove(key);
        if(message != null && start != null) {
            final long millis = (System.nanoTime() - start) / 1000000;
            logger.log(millis > thresholdMillis ? Level.WARNING : Level.FINE,
                       message + " (" + millis + " ms)");
        }
    }
}
