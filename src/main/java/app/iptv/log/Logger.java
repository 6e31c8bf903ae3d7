package app.iptv.log;

/**
 * Result callback of the server tasks: a task delivers its result and message, with itself, to
 * its listener's logWithValue, which hands the result and message on to log. A task called back
 * this way runs again (BaseTask.log starts it).
 */
public interface Logger {

	void log(Object source, String message);
	
	void logWithValue(Object source, String message, Object value);
}
