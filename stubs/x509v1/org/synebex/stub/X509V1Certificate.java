// Stand-in: the javax.security.cert X.509 implementation that Android ships and JDK 17 lacks.
// It hands on to java.security.cert.CertificateFactory ("X.509"). The build compiles it to its own
// folder and the test JVM loads it from the boot class path, named by cert.provider.x509v1.
package org.synebex.stub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Parses the certificate once through the JDK's X.509 CertificateFactory and forwards every
 * javax.security.cert call to that parsed certificate. Each checked java.security.cert exception
 * is rethrown as the javax type of the same name carrying only its message, so the original cause
 * and stack trace are dropped. getVersion is the only method that changes a value.
 */
public class X509V1Certificate extends X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509V1Certificate(byte[] encoded) throws CertificateException {
		this(new ByteArrayInputStream(encoded));
	}

	public X509V1Certificate(InputStream in) throws CertificateException {
		try {
			cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return cert.getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, null);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		try {
			if (sigProvider == null) {
				cert.verify(key);
			} else {
				cert.verify(key, sigProvider);
			}
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return cert.toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		try {
			cert.checkValidity(date);
		} catch (java.security.cert.CertificateExpiredException e) {
			throw new CertificateExpiredException(e.getMessage());
		} catch (java.security.cert.CertificateNotYetValidException e) {
			throw new CertificateNotYetValidException(e.getMessage());
		}
	}

	/**
	 * The version as encoded: 0, 1 or 2 (java.security.cert counts from 1).
	 */
	@Override
	public int getVersion() {
		return cert.getVersion() - 1;
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}
}
