package belvadex.core.cert;

import static org.junit.Assert.*;

import belvadex.core.PinIncorrectException;
import belvadex.core.io.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import org.junit.Test;

/**
 * A SoftHSM2 token made at run time under target/softhsm, with SOFTHSM2_CONF set by the pom,
 * stands for the smart card.
 */
public class Pkcs11Test {

	static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	@Test
	public void smartCardWithSoftHsm() throws Exception {
		File tokens = new File("target/softhsm/tokens");
		new ProcessBuilder("rm", "-rf", tokens.getPath()).inheritIO().start().waitFor();
		tokens.mkdirs();
		FileUtil.writeFile(System.getenv("SOFTHSM2_CONF"), ("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes());
		String card = initToken("card"), other = initToken("other");

		KeyStoreManager ksm = new KeyStoreManager();
		String config = ksm.configurePkcs11(LIBRARY);
		assertTrue(config, config.matches("name = SmartCard\nlibrary = " + LIBRARY + "\nslot=\\d+"));
		assertNull(Security.getProvider("SunPKCS11-SmartCard"));
		assertNull(ksm.configurePkcs11("/nonexistent/libpkcs11.so"));

		// Puts the key and certificate of "Good" on the token, then logs out
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(FileUtil.readResource("/test.p12")), "changeit".toCharArray());
		Provider setup = Security.getProvider("SunPKCS11").configure("--" + config);
		KeyStore token = KeyStore.getInstance("PKCS11", setup);
		token.load(null, "1234".toCharArray());
		token.setKeyEntry("signer", p12.getKey("good", "changeit".toCharArray()), null, p12.getCertificateChain("good"));
		((AuthProvider)setup).logout();

		// The other token, with the same PIN and no certificate, is opened first
		ksm.loadPkcs11Provider(config.replaceAll("slot=.*", "slot=" + (config.endsWith("=" + card) ? other : card)), "1234");
		assertEquals(List.of(), ksm.listCertificates(null, false, false));
		PinIncorrectException wrongPin = assertThrows(PinIncorrectException.class, () -> ksm.loadPkcs11Provider(config, "4321"));
		assertEquals("The PIN is incorrect", wrongPin.getMessage());
		ksm.loadPkcs11Provider(config, "1234");
		assertEquals(List.of("Good"), KeyStoreManagerTest.labels(ksm.listCertificates(null, false, false)));
	}

	/** Returns the slot of a new token with PIN 1234 */
	static String initToken(String label) throws Exception {
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", "1234", "--so-pin", "0000").start();
		String out = new String(init.getInputStream().readAllBytes());
		assertEquals(out, 0, init.waitFor());
		return out.replaceAll("(?s).*reassigned to slot (\\d+).*", "$1");
	}

}
