/*
 * Holds one certificate keystore at a time, loaded from the Windows personal store, from PKCS#12
 * bytes or from a smart card through a SunPKCS11 provider, and lists its certificates for
 * selection. The constructor reads a bundle of CA certificates from resources into trustedCerts,
 * which findIssuer and buildChain use to build an issuer chain for a listed certificate. For smart
 * cards, configurePkcs11 first tests a library and returns the config text that loadPkcs11Provider
 * then needs along with the PIN. listCertificates works on whichever store was loaded last, so a
 * load or setKeyStore call must come first.
 */
package belvadex.core.cert;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import belvadex.core.PinIncorrectException;
import belvadex.core.Logger;
import belvadex.core.Messages;
import belvadex.core.io.FileUtil;
import belvadex.gui.Dialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import sun.security.pkcs11.wrapper.PKCS11;

public class KeyStoreManager {

	/* Funciones relacionadas con la gestion generica de almacen de certificados */
    
	KeyStore keystore;
	/**
	 * CA certificates read by the constructor; findIssuer searches them in the order they were
	 * added.
	 */
	ArrayList trustedCerts;
	/**
	 * Store password from loadPkcs12 or setKeyStore; loadWindowsStore sets it to null and
	 * loadPkcs11Provider leaves it unchanged.
	 */
	String password;
	
	/**
	 * Adopts a store loaded elsewhere; the password is kept as given and handed back by
	 * getPassword.
	 */
	public void setKeyStore(KeyStore keystore, String password) {
		this.keystore = keystore;
		this.password = password;
	}
	
	public void loadWindowsStore() 
	    throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		// The Windows-MY type reads the current user's personal certificate store, so load needs
		// no stream or password.
		KeyStore ks = KeyStore.getInstance("Windows-MY");
			
		ks.load(null, null);
		// Aliases are rewritten before the store is published so that entries sharing a display
		// name get distinct aliases.
		fixDuplicateAliases(ks);
		this.keystore = ks;
		this.password = null;
			
	}
	
	/**
	 * Reaches into the Windows store implementation by reflection and appends the decimal hashCode
	 * of each entry's first chain certificate to its alias, unless the alias already equals that
	 * number; for example an entry aliased "Firma" whose certificate hash is 12345 becomes "Firma
	 * - 12345". Stores of any other implementation return unchanged at the class-name check, and a
	 * reflection failure is logged, with entries already renamed staying renamed.
	 */
	private static void fixDuplicateAliases(KeyStore store) {

		try {
            Field keyStoreSpiField = store.getClass().getDeclaredField("keyStoreSpi");
            keyStoreSpiField.setAccessible(true);
            KeyStoreSpi keyStoreSpi = (KeyStoreSpi)keyStoreSpiField.get(store);
            if (!"sun.security.mscapi.KeyStore$MY".equals(keyStoreSpi.getClass().getName())) {
            	return;
            }
			// The entries collection is declared on the enclosing store class, not on the MY
			// subclass, hence getEnclosingClass.
			Field entriesField = keyStoreSpi.getClass().getEnclosingClass().getDeclaredField("entries");
			entriesField.setAccessible(true);
			Collection entries = (Collection)entriesField.get(keyStoreSpi);
            Iterator it = entries.iterator();
            while (it.hasNext()) {
            	Object entry = it.next();
            	Field certChainArrayField = entry.getClass().getDeclaredField("certChain");
            	certChainArrayField.setAccessible(true);
            	X509Certificate certs[] = (X509Certificate[])certChainArrayField.get(entry);
            	// Certificate.hashCode is computed from the encoded certificate, so two different
            	// certificates under one name normally end up with different suffixes.
            	String correctalias = Integer.toString(certs[0].hashCode());
                Field aliasField = entry.getClass().getDeclaredField("alias");
                aliasField.setAccessible(true);
            	String currentalias = (String)aliasField.get(entry);
            	if (!currentalias.equals(correctalias)) {
            		aliasField.set(entry, currentalias + " - " + correctalias);
            	}
            }
        }
        catch (Exception e) {
        	Logger.error("Cannot fix aliases", e);
        }
		
	}

	/**
	 * A wrong password or malformed data makes load throw and leaves the current keystore and
	 * password untouched; a null password throws NullPointerException before anything is loaded.
	 */
	public void loadPkcs12(byte[] p12data, String password) 
	    throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		KeyStore ks = KeyStore.getInstance("PKCS12");
			
		ByteArrayInputStream bais = new ByteArrayInputStream(p12data);
			
		ks.load(bais, password.toCharArray());
			
		this.keystore = ks;
		this.password = password;
			
	}
	
	/**
	 * Tests whether a PKCS#11 library can back a keystore: builds SunPKCS11 config text naming the
	 * library, plus the first slot with a token when findSlot finds one, registers a provider from
	 * it just long enough to request a PKCS11 keystore, then removes it. Returns the config text
	 * for loadPkcs11Provider, or null after logging when any step fails. Example: library lib.so
	 * with slot 2 gives "name = SmartCard\nlibrary = lib.so\nslot=2".
	 */
	public String configurePkcs11(String library) {
		
		try {
			
			// Crear el objeto Provider para KeyStore SmartCard y así levantar el tema de PKCS11
			
			String stringConfig = "name = SmartCard\nlibrary = " + library;
			long slot = findSlot(library);
			if (slot != -1) {
				stringConfig = stringConfig + "\nslot=" + slot;
			}
			
			Logger.info("Using p11 config: {" + stringConfig + "}");
	        // The leading "--" makes configure treat the argument as inline config text instead of
	        // a file name; the provider takes the name SunPKCS11-SmartCard from the name line,
	        // which is what the removal below matches.
	        Security.addProvider(Security.getProvider("SunPKCS11").configure("--" + stringConfig));

	        KeyStore ks = KeyStore.getInstance("PKCS11");
	        Security.removeProvider("SunPKCS11-SmartCard");
	        
	        // Si se llego hasta aqui es porque se pudo configurar el KeyStore. Esto implica que se pudo 
	        // levantar la libreria y utilizarla para el acceso a la SC. 
	        return stringConfig;

		} catch (Exception e) {
			Logger.error("isKeyStorePKCS11Available (" + library + ") failed", e);
			return null;
		}
		
	}

	/**
	 * Installs a provider from config text returned by configurePkcs11 and opens its keystore with
	 * the PIN. On success the provider stays registered and its store becomes the manager's
	 * keystore; password is not touched. Failures other than an incorrect PIN, including a null
	 * pin, are only logged.
	 */
	public void loadPkcs11Provider(String config, String pin) throws PinIncorrectException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		
		// Crear el objeto Provider para KeyStore SmartCard y levantar el tema de PKCS11
        Provider provider = Security.getProvider("SunPKCS11").configure("--" + config);
        // Removing any provider of the same name first lets the newly configured one replace a
        // provider left from an earlier call, since addProvider ignores a name that is already
        // installed.
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        
		// Se elimina el proveedor SunPKCS11-Darwin
		Security.removeProvider("SunPKCS11-Darwin");
		
		Provider p[] = Security.getProviders();
        for (int i = 0; i < p.length; i++) {
        	Logger.info("Provider: " + p[i].getName() + " - " + p[i].getInfo());
        }
		
		try {
		
			// Crear el objeto KeyStore
	        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
	        
			// Intentar acceder al KeyStore (introducir password)
			ks.load(null, pin.toCharArray());
			
	        Logger.info("Provider Actual: " + provider.getName() + " - " + provider.getInfo());
			
			// Si se ha llegado hasta aquí, se ha podido acceder al KeyStore. Dejarlo preparado para su uso
			
			this.keystore = ks;

		} catch (java.io.IOException e) {
			
			// Only an incorrect PIN, recognised by the PKCS#11 return code in the innermost cause,
			// reaches the caller. Other load failures are only logged, and the current keystore
			// stays in place.
			Throwable cause = e;
			while (cause.getCause() != null) cause = cause.getCause();
			if (cause.toString().contains("CKR_PIN_INCORRECT")) {
				Logger.info("PIN incorrecto");
				throw new PinIncorrectException(Messages.get("ERR_INCORRECTPPASSWORD"), e);
			}
			
			Logger.error("Error al cargar el proveedor", e);

		} catch (Exception e) {
			
			Logger.error("Error al cargar el proveedor", e);
			
		}
		
	}

    /**
     * Asks the library directly for slots with a token present and returns the first one reported,
     * or -1 when the list is null or empty or anything is thrown, in which case the config carries
     * no slot line.
     */
    private long findSlot(String lib) {
        try {
            Logger.info("Trying to retrieve slot for lib "+lib);
            PKCS11 pkcs11 = PKCS11.getInstance(lib, "C_GetFunctionList", null, false);
            long slots[] = pkcs11.C_GetSlotList(true);
            if (slots == null) {
                Logger.info("NULL SLOTIDs response");
                return -1L;
            }
            Logger.info("Found "+slots.length+" slots");
            for (long slot : slots) {
                Logger.info("Found slotindex "+slot);
            }
            if (slots.length < 1) {
                return -1L;
            }
            return slots[0];
        } catch (Throwable e) {
            Logger.info("Error finding slots " + e.toString());
        }
        return -1L;
    }

	/**
	 * Returns CertificateNodes for the keystore's aliases, skipping aliases that occur more than
	 * once and applying two optional filters. With expFilter, a certificate passes only if it has
	 * keyUsage with digitalSignature or nonRepudiation set and is valid now. certFilter holds
	 * key=value rules separated by ';', each value a comma-separated list; a certificate must
	 * match one value of every policy and sha1thumb rule, and other keys are ignored. Any
	 * exception, checked or not, reaches the caller as thrown.
	 */
	public List listCertificates(String certFilter, boolean expFilter, boolean srlFilter) {

		try {

			ArrayList certificates = new ArrayList();
				
			ArrayList certificateAliases = new ArrayList();
			ArrayList certificateDuplicates = new ArrayList();
			// An alias seen a second time moves to certificateDuplicates and later sightings are
			// ignored; for aliases a, b, a, a the accepted list is [b] and the duplicates [a].
			Enumeration en = keystore.aliases();
			while(en.hasMoreElements()) {
				String alias = (String)en.nextElement();
				if (certificateAliases.contains(alias)) {
					certificateAliases.remove(alias);
					certificateDuplicates.add(alias);
				}
				else if (!certificateDuplicates.contains(alias)) {
					certificateAliases.add(alias);
				}
			}
			if (certificateDuplicates.size() > 0) {
				StringBuffer sb = new StringBuffer();
				Iterator aliasIT = certificateDuplicates.iterator();
				while(aliasIT.hasNext()) {
					if (sb.length() > 0) sb.append(",");
					String alias = (String)aliasIT.next();
					sb.append("'" + alias + "'");
				}
				Logger.info("Found duplicated aliases in KeyStore! These aliases are disabled. [" + sb.toString() + "]");
				String buttontexts[] = {Messages.get("GUI_OKBUTTON").getText()};
				// The dialog warns the user once per listing, before any certificate is examined.
				Dialog.show(Messages.get("GUI_DUPLICATEDALIAS").getText(), buttontexts, false, false);	
			}

			Iterator aliasIT = certificateAliases.iterator();
			
			while(aliasIT.hasNext()) {
				
				boolean accepted = true;
				
				String alias = (String)aliasIT.next();
				
				CertificateNode node = new CertificateNode((X509Certificate)keystore.getCertificate(alias), alias, this);

				String certlabel = node.getLabel(false, false);
				
				if (expFilter) {
					
					if (node.certificate.getKeyUsage() == null) {
						Logger.info("Discarding certificate " + certlabel + ": does not have keyUsage");
					    continue;
					}
					// keyUsage index 0 is digitalSignature and index 1 nonRepudiation; a
					// certificate with neither is skipped.
					if (node.certificate.getKeyUsage() != null &&
						node.certificate.getKeyUsage()[1] == false && node.certificate.getKeyUsage()[0] == false) {
						Logger.info("Discarding certificate " + certlabel + ": keyUsage witout [ds,nr]");
	                    continue;
					}
					
					try {
						// checkValidity compares against the current time; either failure skips
						// only this certificate.
						node.certificate.checkValidity(new GregorianCalendar().getTime());
					}
					catch (CertificateExpiredException e) {
						Logger.info("Discarding certificate " + certlabel + ": outdated ");
	                    continue;
					}
					catch (CertificateNotYetValidException e) {
						Logger.info("Discarding certificate " + certlabel + ": not yet valid ");
	                    continue;
					}
					
				}
				
				if (certFilter != null && certFilter.length() > 0) {
					
					Logger.info("Applying filter '" + certFilter + "'");
						
					// The filter is parsed anew for each certificate, so a malformed rule throws
					// only once some certificate reaches this point; "ab" and "=x" fail the first
					// check and "policy=" fails the empty-value check.
					String filterrules[] = certFilter.split(";");
					for (int i = 0; i < filterrules.length; i++) {
						if (filterrules[i].indexOf("=") < 1 || filterrules[i].length() < 3) {
							throw new Exception("Invalid certificate filter pattern [" + filterrules[i] + "]");
						}
						String filterpair[] = filterrules[i].split("=", 2);
						if (filterpair[1].length() == 0) {
							throw new Exception("Invalid certificate filter pattern [" + filterrules[i] + "]");
						}
						if (filterpair[0].equals("policy")) {
							boolean pass = false;
							String acceptedPolicies[] = filterpair[1].split(",");
							for (int j = 0; j < acceptedPolicies.length; j++) {
								// Matching is exact string equality against node.getPolicy(true),
								// so case and spacing must agree.
								if (node.getPolicy(true).equals(acceptedPolicies[j])) {
									pass = true;
									break;
								}
							}
							if (!pass) {
								accepted = false;
								Logger.info("Discarding certificate " + certlabel + ": cannot matches filter " + filterrules[i]);
								break;
							}
						}
						else if (filterpair[0].equals("sha1thumb")) {
							boolean pass = false;
							String acceptedThumbprints[] = filterpair[1].split(",");
							for (int j = 0; j < acceptedThumbprints.length; j++) {
								// Thumbprints are likewise compared as exact strings, so the
								// filter must use the same letter case and format as
								// getSha1Thumbprint.
								if (node.getSha1Thumbprint().equals(acceptedThumbprints[j])) {
									pass = true;
									break;
								}
							}
							if (!pass) {
								accepted = false;
								Logger.info("Discarding certificate " + certlabel + ": cannot matches filter " + filterrules[i]);
								break;
							}
						}
					}
				}

				if (accepted) {
					certificates.add(node);
					Logger.info("Accepting certificate " + certlabel);
				}
				
			}
			
			return certificates;
	    }
		catch (Throwable e) {
			// The explicit type argument lets a checked exception, such as the invalid-filter
			// Exception, leave this method unwrapped although none is declared.
			throw KeyStoreManager.<RuntimeException>sneakyThrow(e);
	    }
		
	}

	/**
	 * For a self-signed certificate (issuer DN equal to subject DN) returns the same object only
	 * if an equal certificate is in trustedCerts, else null. Otherwise returns the first trusted
	 * certificate whose public key verifies the signature; verification failures are swallowed and
	 * the search moves on, and null means no trusted key matched.
	 */
	public X509Certificate findIssuer(X509Certificate cert) {
		if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
			Iterator i = trustedCerts.iterator();
			while(i.hasNext()) {
			   X509Certificate certTemp = (X509Certificate)i.next();
			   if (cert.equals(certTemp)) {
			    	return cert;
			    }
			}
			return null;
		}
		Iterator i = trustedCerts.iterator();
		while(i.hasNext()) {
			X509Certificate certTemp = (X509Certificate)i.next();
			try {
				cert.verify(certTemp.getPublicKey());
			    return certTemp;
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Climbs from the node's certificate through findIssuer and returns the issuers found,
	 * excluding the certificate itself and ending with the trusted self-signed root. Example: leaf
	 * L signed by trusted I, itself signed by trusted root R, gives [I, R]; if any step finds no
	 * issuer the result is an empty array, not a partial chain.
	 */
	public Certificate[] buildChain(CertificateNode certNode) {
		
		ArrayList chain = new ArrayList();
		
		X509Certificate currentCert = certNode.certificate;
		while(true) {
			X509Certificate issuerCert = findIssuer(currentCert);
			if (issuerCert == null) {
				return new Certificate[0];
			}
			// Identity comparison works because findIssuer returns its own argument for a trusted
			// self-signed certificate, which marks the root.
			if (issuerCert == currentCert) {
				return (Certificate[])(chain.toArray(new Certificate[chain.size()]));
			}
			chain.add(issuerCert);
			currentCert = issuerCert;
		}
	}

	/**
	 * Returns a new array each call, or null when the store was loaded without a password.
	 */
	public char[] getPassword() {
		if (password == null) return null;
		return password.toCharArray();
	}

    /**
     * Registers BouncyCastle, then reads ca.properties, whose values name certificate files under
     * /resources/ca/, and parses each into trustedCerts. Any failure stops loading and is logged,
     * leaving trustedCerts with the certificates read so far; a missing ca.properties leaves it
     * empty.
     */
    public KeyStoreManager() {
    	// addProvider does nothing when a provider of that name is already installed, so repeated
    	// construction registers BouncyCastle once.
    	Security.addProvider(new BouncyCastleProvider());
		try {
			trustedCerts = new ArrayList();
			CertificateFactory cf = CertificateFactory.getInstance("X509", "BC");
			Properties caproperties = new Properties();
			try (InputStream in = FileUtil.openResource("/resources/ca.properties")) {
				caproperties.load(in);
			}
			for (Enumeration e = caproperties.keys(); e.hasMoreElements();) {
				String alias = (String)e.nextElement();
				String caCertFile = caproperties.getProperty(alias);
				X509Certificate cert;
				try (InputStream is = FileUtil.openResource("/resources/ca/" + caCertFile)) {
					cert = (X509Certificate)cf.generateCertificate(is);
				}
				Logger.info("Loaded CA certificate " + cert.getSubjectDN());
				trustedCerts.add(cert);
            }
		}
		catch (Exception e) {
			Logger.error("TrustedPath exception", e);
		}
    }
    
	/**
	 * Manual check: loads the Windows store, lists every certificate without filters and prints
	 * the count and the log.
	 */
	public static void main(String[] args) 
	    throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		KeyStoreManager ksm = new KeyStoreManager();
		ksm.loadWindowsStore();
		int certs = ksm.listCertificates(null, false, false).size();
		System.out.println("=>>>" + certs);
		System.out.println(Logger.getLog());
		
	}

	// Rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
