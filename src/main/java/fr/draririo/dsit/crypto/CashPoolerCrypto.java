/*
 * Signs byte arrays into a DER encoded CMS SignedData using SHA256withRSA. The signed structure
 * embeds both the content and the signer certificate. Verification parses such a structure and
 * checks every signer against a certificate read from the file named by key CERT of the "location"
 * bundle; the certificate embedded in the data is ignored. Only when every signer passes is the
 * embedded content written to outFolder/fileName; otherwise the failure is logged and false is
 * returned. The Base64 entry point decodes the text and delegates to the DER path.
 */
package fr.draririo.dsit.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

/**
 * CMS (PKCS#7) signature and verification of the cash-pooling files.
 */
public final class CashPoolerCrypto {

	private static final Logger LOGGER = Logger.getLogger(CashPoolerCrypto.class);

	/**
	 * Provider name used for the digest, signer and verifier lookups, so a provider registered
	 * under this name must be installed before any call.
	 */
	private static final String PROVIDER = "BC";

	/**
	 * Holds static helpers only, so the class is never instantiated.
	 */
	private CashPoolerCrypto() {
	}

	/**
	 * Signs the data with the private key.
	 * 
	 * @return the DER encoded CMS SignedData encapsulating the data and carrying the certificate
	 */
	public static byte[] signData(byte[] data, X509Certificate certificate, PrivateKey privateKey)
			throws CertificateEncodingException, OperatorCreationException, CMSException, IOException {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The signer info hashes the content with SHA-256 from the provider, signs with the RSA
		// private key, and names the certificate as the signer identity.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(privateKey), certificate));
		// Carrying the certificate lets a reader see who signed, but verifSignData does not rely
		// on it.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		// Passing true encapsulates the content, which verifSignData later reads back through
		// getSignedContent.
		return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
	}

	/**
	 * Verifies each signer of the DER encoded CMS SignedData with the configured certificate CERT, not with the one it carries.
	 * When all verify, the signed content is written into outFolder/fileName.
	 */
	public static boolean verifSignData(byte[] signedData, String fileName, String outFolder)
			throws CMSException, CertificateException, OperatorCreationException, IOException {
		CMSSignedData cms = new CMSSignedData(signedData);
		Collection signers = cms.getSignerInfos().getSigners();
		// A structure with no signers starts as false, so an unsigned file is never accepted.
		boolean verified = !signers.isEmpty();
		X509Certificate certificate;
		// The certificate is reread from disk on each call; a missing CERT key or file throws
		// instead of returning false.
		try (InputStream in = new FileInputStream(ResourceBundle.getBundle("location").getString("CERT").trim())) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		for (Object signer : signers) {
			SignerInformation signerInfo = (SignerInformation) signer;
			try {
				// The &= keeps false once any signer fails; for example, signers returning true
				// then false end as false.
				verified &= signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(certificate));
			} catch (CMSSignerDigestMismatchException e) {
				// A tampered content makes verify throw a digest mismatch rather than return
				// false, so it is mapped to a rejected signature here; other exceptions propagate
				// to the caller.
				verified = false;
			}
		}
		if (!verified) {
			LOGGER.error(new StringBuilder("Invalid digital signature for the file ").append(fileName).toString());
			return false;
		}
		// The content must be encapsulated, as signData produces it, for getSignedContent to
		// return bytes; missing parent folders of the output file are created by FileUtils.
		FileUtils.writeByteArrayToFile(new File(outFolder, fileName), (byte[]) cms.getSignedContent().getContent());
		LOGGER.info(new StringBuilder("Digital signature verified, content written into ").append(outFolder).append("/").append(fileName).toString());
		return true;
	}

	/**
	 * Same as verifSignData for the Base64 text of a DER encoded CMS SignedData.
	 */
	public static boolean verifSignDataBase64(byte[] signedData, String fileName, String outFolder)
			throws CMSException, CertificateException, OperatorCreationException, IOException {
		// The Bouncy Castle decoder skips whitespace, so MIME style text with line breaks decodes
		// to the same DER bytes.
		return verifSignData(Base64.decode(signedData), fileName, outFolder);
	}
}
