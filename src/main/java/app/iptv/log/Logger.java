package app.iptv.log;

/**
 * Sink for log lines; source identifies the caller.
 */
public interface Logger {

	void log(Object source, String message);
	
	void logWithValue(Object source, String message, Object value);
}
