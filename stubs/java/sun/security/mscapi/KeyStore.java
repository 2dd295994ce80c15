/*
 * Stand-in for the Windows personal certificate store ("Windows-MY"), which only the Windows JDK
 * provides. It has the shape that KeyStoreManager.fixDuplicateAliases reads: the nested class MY,
 * the field entries of its enclosing class and the fields alias and certChain of each entry.
 * load(null, null) reads the certificate files (DER or PEM) of the folder named by the system
 * property windows.my.dir (default stubs/windows-my); each alias is the subject's common name,
 * which may repeat as friendly names do on Windows. Only aliases and certificates are served.
 */
package sun.security.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public abstract class KeyStore extends KeyStoreSpi {

	class KeyEntry {
		String alias;
		X509Certificate certChain[];
	}

	Collection entries = new ArrayList();

	public static final class MY extends KeyStore {
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
		File files[] = new File(System.getProperty("windows.my.dir", "stubs/windows-my")).listFiles();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < files.length; i++) {
			KeyEntry entry = new KeyEntry();
			try (InputStream is = new FileInputStream(files[i])) {
				entry.certChain = new X509Certificate[] { (X509Certificate)cf.generateCertificate(is) };
				for (Rdn rdn : new LdapName(entry.certChain[0].getSubjectX500Principal().getName()).getRdns()) {
					if (rdn.getType().equalsIgnoreCase("CN")) entry.alias = rdn.getValue().toString();
				}
			}
			catch (InvalidNameException e) {
				throw new IOException(e);
			}
			entries.add(entry);
		}
	}

	public Enumeration engineAliases() {
		ArrayList aliases = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();) aliases.add(((KeyEntry)it.next()).alias);
		return Collections.enumeration(aliases);
	}

	public Certificate engineGetCertificate(String alias) {
		for (Iterator it = entries.iterator(); it.hasNext();) {
			KeyEntry entry = (KeyEntry)it.next();
			if (entry.alias.equals(alias)) return entry.certChain[0];
		}
		return null;
	}

	public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
	public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
	public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
	public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
	public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
	public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
	public int engineSize() { throw new UnsupportedOperationException(); }
	public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
	public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
	public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
	public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }

}
