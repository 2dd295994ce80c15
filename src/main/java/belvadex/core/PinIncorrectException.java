/*
 * Checked exception whose message is the Messages text, keeping the cause.
 */
package belvadex.core;

public class PinIncorrectException extends Exception {

	public PinIncorrectException(Messages message, Throwable cause) {
		super(message.getText(), cause);
	}

}
