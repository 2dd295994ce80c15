package belvadex.core;

/**
 * Keeps the log in memory, a line per call, so that it can be shown at the end of a run through
 * getLog().
 */
public class Logger {

	static StringBuffer log = new StringBuffer();

	public static synchronized void info(String text) {
		log.append("INFO ").append(text).append("\n");
	}

	public static synchronized void error(String text, Throwable e) {
		log.append("ERROR ").append(text).append(": ").append(e).append("\n");
	}

	public static synchronized String getLog() {
		return log.toString();
	}

}
