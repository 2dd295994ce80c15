package belvadex.gui;

import javax.swing.JOptionPane;

public class Dialog {

	/**
	 * Shows a modal message with one button per text and returns the index of the one pressed,
	 * or -1 when the dialog is closed. The flags choose the error or the warning icon.
	 */
	public static int show(String text, String[] buttonTexts, boolean error, boolean warning) {
		int type = error ? JOptionPane.ERROR_MESSAGE : warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		return JOptionPane.showOptionDialog(null, text, null, JOptionPane.DEFAULT_OPTION, type, null, buttonTexts, buttonTexts[0]);
	}

}
