/*
 * Tests two ways of handling Windows-MY, whose aliases can repeat. loadWindowsStore makes the
 * aliases unique, while a store handed to setKeyStore unchanged loses its repeated entries after a
 * warning dialog.
 */
package belvadex.core.cert;

import static org.junit.Assert.*;

import java.awt.Window;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Test;

/**
 * Runs on the stand-in store of stubs/ over stubs/windows-my: two certificates named "Twin" and
 * one named "Single".
 */
public class WindowsStoreTest {

	// Unrenamed twins would open a dialog that nobody closes
	@Test(timeout = 30000)
	public void loadWindowsStoreRenamesTwins() throws Exception {
		KeyStoreManager ksm = new KeyStoreManager();
		ksm.loadWindowsStore();
		List nodes = ksm.listCertificates(null, false, false);
		assertEquals(List.of("Single", "Twin", "Twin"), KeyStoreManagerTest.labels(nodes));
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			CertificateNode node = (CertificateNode)it.next();
			// Each alias becomes the label, " - " and the certificate's hashCode, which tells the
			// two Twin entries apart.
			assertEquals(node.getLabel(false, false) + " - " + node.certificate.hashCode(), node.alias);
		}
	}

	@Test
	public void duplicatedAliasesAreDroppedWithADialog() throws Exception {
		KeyStore store = KeyStore.getInstance("Windows-MY");
		store.load(null, null);
		KeyStoreManager ksm = new KeyStoreManager();
		ksm.setKeyStore(store, null);
		String shown[] = new String[1];
		// Every 100 ms this presses the first button of any showing dialog and records its
		// message, so the modal dialog opened during listing gets closed.
		Timer closer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Relies on the JOptionPane being the dialog's first content component.
					// Setting its value closes the dialog.
					JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
					shown[0] = (String)pane.getMessage();
					pane.setValue(pane.getOptions()[0]);
				}
			}
		});
		closer.start();
		assertEquals(List.of("Single"), KeyStoreManagerTest.labels(ksm.listCertificates(null, false, false)));
		closer.stop();
		assertEquals("Some certificates share the same alias and cannot be used", shown[0]);
	}

}
