/*
 * Tests KeyStoreManager against the PKCS#12 test store, which is reloaded before each test. The
 * tests cover the full listing, the filter string and chain building, mostly by comparing the
 * sorted labels of the returned nodes.
 */
package belvadex.core.cert;

import static org.junit.Assert.*;

import belvadex.core.io.FileUtil;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * test.p12 (password changeit) holds "Good" (digitalSignature, policy 1.2.3.4, issued by the test
 * CA of the test ca.properties), "No KU" (issued by an unknown CA), "Wrong KU" (keyEncipherment)
 * and "Expired" (digitalSignature).
 */
public class KeyStoreManagerTest {

	/**
	 * Upper-case hex with no separators, the form getSha1Thumbprint produces, so a sha1thumb
	 * clause can select "Wrong KU".
	 */
	static final String WRONGKU_SHA1 = "E15782822E28B6860A3F3CD0AD9522187D5A9071";

	KeyStoreManager ksm;

	@Before
	public void load() throws Exception {
		// A new manager for each test keeps one test's loaded state from reaching the next.
		ksm = new KeyStoreManager();
		ksm.loadPkcs12(FileUtil.readResource("/test.p12"), "changeit");
	}

	/**
	 * Sorting makes the comparisons independent of keystore alias order. The other tests in this
	 * package reuse it.
	 */
	static List labels(List nodes) {
		ArrayList labels = new ArrayList();
		for (Iterator it = nodes.iterator(); it.hasNext();) labels.add(((CertificateNode)it.next()).getLabel(false, false));
		Collections.sort(labels);
		return labels;
	}

	/**
	 * Searches the unfiltered list and returns the first node whose plain label matches, or null.
	 */
	CertificateNode node(String label) {
		for (Iterator it = ksm.listCertificates(null, false, false).iterator(); it.hasNext();) {
			CertificateNode node = (CertificateNode)it.next();
			if (node.getLabel(false, false).equals(label)) return node;
		}
		return null;
	}

	@Test
	public void loadPkcs12ListsItsEntries() {
		assertEquals(List.of("Expired", "Good", "No KU", "Wrong KU"), labels(ksm.listCertificates(null, false, false)));
		assertArrayEquals("changeit".toCharArray(), ksm.getPassword());
	}

	@Test
	public void filterRules() {
		// With the second flag set, only "Good" of the four entries remains.
		assertEquals(List.of("Good"), labels(ksm.listCertificates(null, true, false)));
		assertEquals(List.of("Good"), labels(ksm.listCertificates("policy=9.9.9,1.2.3.4", false, false)));
		assertEquals(List.of("Wrong KU"), labels(ksm.listCertificates("sha1thumb=" + WRONGKU_SHA1, false, false)));
		// Clauses joined by ';' must all hold, and no entry has both that policy and that
		// thumbprint.
		assertEquals(List.of(), labels(ksm.listCertificates("policy=1.2.3.4;sha1thumb=" + WRONGKU_SHA1, false, false)));
		// Each of these must throw: a clause without '=', one without a name, and one without a
		// value.
		for (String malformed : new String[] {"policy", "=x", "policy="}) {
			assertThrows(Exception.class, () -> ksm.listCertificates(malformed, false, false));
		}
	}

	@Test
	public void buildChainReachesTrustedCa() throws Exception {
		Certificate chain[] = ksm.buildChain(node("Good"));
		// The chain holds just the CA certificate from the resources, not "Good" itself.
		assertEquals(1, chain.length);
		assertArrayEquals(FileUtil.readResource("/resources/ca/testca.der"), chain[0].getEncoded());
		// An issuer that is not a known CA yields an empty array rather than an exception.
		assertEquals(0, ksm.buildChain(node("No KU")).length);
	}

}
