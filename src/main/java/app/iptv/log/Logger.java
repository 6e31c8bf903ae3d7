package app.iptv.log;

/**
 * Result callback of the server tasks: a task delivers its result and message, with itself, to
 * its listener's logWithValue. A task is a Logger too: its logWithValue passes them on to its log,
 * which starts the task again.
 */
public interface Logger {

	void log(Object source, String message);
	
	void logWithValue(Object source, String message, Object value);
}
