package belvadex.core.cert;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * A certificate of the keystore, under the alias it was found with.
 */
public class CertificateNode {

	X509Certificate certificate;
	String alias;

	public CertificateNode(X509Certificate certificate, String alias, KeyStoreManager manager) {
		this.certificate = certificate;
		this.alias = alias;
	}

	/**
	 * The subject's common name, followed by the issuer's common name and the expiry date when
	 * asked for.
	 */
	public String getLabel(boolean withIssuer, boolean withExpiry) {
		String label = commonName(certificate.getSubjectX500Principal());
		if (withIssuer) label = label + " (" + commonName(certificate.getIssuerX500Principal()) + ")";
		if (withExpiry) label = label + " - " + certificate.getNotAfter();
		return label;
	}

	private static String commonName(X500Principal name) {
		RDN cn[] = X500Name.getInstance(name.getEncoded()).getRDNs(BCStyle.CN);
		return cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
	}

	/**
	 * The dotted OID of the first certificate policy, or of all of them separated by ',' when
	 * firstOnly is false. "" when the certificate has no certificatePolicies extension.
	 */
	public String getPolicy(boolean firstOnly) throws Exception {
		byte extension[] = certificate.getExtensionValue(Extension.certificatePolicies.getId());
		if (extension == null) return "";
		PolicyInformation policies[] = CertificatePolicies.getInstance(
			ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets())).getPolicyInformation();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < policies.length && (i == 0 || !firstOnly); i++) {
			if (sb.length() > 0) sb.append(",");
			sb.append(policies[i].getPolicyIdentifier().getId());
		}
		return sb.toString();
	}

	/**
	 * SHA-1 of the DER encoding, in upper-case hex without separators.
	 */
	public String getSha1Thumbprint() throws Exception {
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
	}

}
