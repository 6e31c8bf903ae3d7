/*
 * Static helper that passes a tag and message to Logger.log and drops the value.
 */
package app.iptv.log;

public final class Logs {
	
	public Logs() {
	}

	public static void log(Logger logger, Object tag, String message, Object value) {
		logger.log(tag, message);
	}
}
