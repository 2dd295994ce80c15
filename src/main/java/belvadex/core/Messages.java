/*
 * Loads the message texts once, when the class is first used, and wraps the text found for a key
 * in a Messages object that callers such as PinIncorrectException read.
 */
package belvadex.core;

import belvadex.core.io.FileUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * A text of /resources/messages.properties, found by its key.
 */
public class Messages {

	static Properties texts = new Properties();

	static {
		try (InputStream in = FileUtil.openResource("/resources/messages.properties")) {
			texts.load(in);
		}
		catch (Exception e) {
			// A failed load is only logged, so texts stays empty and every key then gives null
			// text.
			Logger.error("Cannot load messages", e);
		}
	}

	String text;

	Messages(String text) {
		this.text = text;
	}

	public static Messages get(String key) {
		return new Messages(texts.getProperty(key));
	}

	public String getText() {
		return text;
	}

}
