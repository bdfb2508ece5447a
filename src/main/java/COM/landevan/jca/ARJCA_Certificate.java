/*
 * Presents a certificate object held on a PKCS#11 token as a standard JCA X509Certificate. The
 * constructor reads the object's value bytes through the token object, then parses them with the
 * platform X.509 CertificateFactory into a delegate certificate. InitedOK is set only when both
 * steps succeed. Most X509Certificate methods log their entry and then forward to that delegate,
 * or return null, 0, -1 or false, or throw, when initialization failed. getEncoded returns the raw
 * token bytes, and getPublicKey returns the key supplied by the caller rather than one taken from
 * the delegate.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class ARJCA_Certificate extends X509Certificate
{
	/**
	 * Free label set through SetAlias; it starts as null and the certificate data never touches
	 * it.
	 */
	private String Alias;
	private ARJCA_Context Context;

	private AR_JPKCS11Slot Slot;
	private AR_JPKCS11Session Session;
	private AR_JPKCS11Object Object;
	/**
	 * Key passed in by the creator, not parsed from the certificate; Cleanup clears it to null.
	 */
	private ARJCA_RSAPublicKey PublicKey;
	/**
	 * Encoded bytes as read from the token; stays null if the attribute read fails.
	 */
	private byte[] Value;
	/**
	 * Parsed delegate that answers nearly every query; null unless the factory parsed Value.
	 */
	private Certificate SunX509Cert;
	/**
	 * Guard checked by every delegating method before it dereferences SunX509Cert, which is null
	 * whenever this flag is false.
	 */
	private boolean InitedOK;

	/**
	 * Never throws: a failed read or parse is logged and leaves InitedOK false, so later calls get
	 * the per-method fallbacks instead of an exception here.
	 */
	protected ARJCA_Certificate(AR_JPKCS11Slot Slot, AR_JPKCS11Session Session, AR_JPKCS11Object Object, ARJCA_RSAPublicKey PublicKey)
	{
		InitedOK = false;
		Context = new ARJCA_Context();

		this.Slot = Slot;
		this.Session = Session;
		this.Object = Object;
		this.PublicKey = PublicKey;
		SunX509Cert = null;
		Value = null;
		Alias = null;

		if (Value==null)
		{
			// A one-element request array that getAttributeValues fills in place; the value is
			// then read back from the same element.
			AR_JPKCS11ObjectAttribute attr[] = new AR_JPKCS11ObjectAttribute[1];

			// CKA_VALUE holds the DER encoded certificate
			attr[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_VALUE);
			try {
				// On a token error the constructor returns early with Value still null, so
				// getEncoded also yields null.
				Object.getAttributeValues(attr);
				Value = attr[0].getByteArrayAttributeValue();
			}
			catch(AR_JPKCS11Exception exception)
			{
				Context.Log.ExceptionLog(exception);
				return;
			}
		}

		ByteArrayInputStream InStr = new ByteArrayInputStream(Value);

		try
		{
			// Uses whichever installed provider supplies "X.509"; generateCertificate reads the
			// first certificate in the stream and throws CertificateException on malformed bytes.
			CertificateFactory CertFact = CertificateFactory.getInstance("X.509");
			SunX509Cert = CertFact.generateCertificate(InStr);
		}
		catch(CertificateException exception)
		{
			Context.Log.ExceptionLog(exception);
			return;
		}

		// Set only as the last step, so any early return keeps the instance marked as
		// uninitialized.
		InitedOK = true;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes what later calls
	 * see.
	 */
	public byte[] getEncoded()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getEncoded");
		return Value;
	}

	/**
	 * Null after Cleanup, and null if the creator passed none.
	 */
	public PublicKey getPublicKey()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getPublicKey");
		return PublicKey;
	}

	/**
	 * Every uninitialized instance hashes to 0; otherwise the delegate's hash is used.
	 */
	public int hashCode()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "hashCode");

		if (! InitedOK)
			return 0;

		return SunX509Cert.hashCode();
	}

	public String toString()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "toString");

		if (! InitedOK)
			return null;

		return SunX509Cert.toString();
	}

	/**
	 * Fails with CertificateException before any signature check when parsing did not succeed;
	 * otherwise the delegate verifies its signature with key.
	 */
	public void verify(PublicKey key)
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "verify");

		if (! InitedOK)
			throw new CertificateException("Certificate not initialized.");

		SunX509Cert.verify(key);
	}

	/**
	 * Same as the one-argument form, but the delegate fetches the signature engine from the named
	 * provider.
	 */
	public void verify(PublicKey key, String sigProvider)
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "verify 2");

		if (! InitedOK)
			throw new CertificateException("Certificate not initialized.");

		SunX509Cert.verify(key, sigProvider);
	}

	/**
	 * Logs at level 1 and returns null, so Java serialization writes null in place of this object.
	 */
	protected Object writeReplace()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "writeReplace");

		Context.Log.Log("Certificate writeReplace not supported.", 1);

		return null;
	}

	/**
	 * An uninitialized certificate is reported as CertificateExpiredException, since the signature
	 * declares only that and CertificateNotYetValidException.
	 */
	public void checkValidity()
		throws CertificateExpiredException, CertificateNotYetValidException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "checkValidity");

		if (! InitedOK)
			throw new CertificateExpiredException("Certificate not initialized.");

		((X509Certificate) SunX509Cert).checkValidity();
	}

	public void checkValidity(Date date)
		throws CertificateExpiredException, CertificateNotYetValidException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "checkValidity (date)");

		if (! InitedOK)
			throw new CertificateExpiredException("Certificate not initialized.");

		((X509Certificate) SunX509Cert).checkValidity(date);
	}

	/**
	 * When initialized, this returns the delegate's path-length limit for a CA, or
	 * Integer.MAX_VALUE when no limit is set.
	 */
	public int getBasicConstraints()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getBasicConstraints");

		// An uninitialized certificate counts as no CA, as the delegate's -1 does.
		if (! InitedOK)
			return -1;

		return ((X509Certificate) SunX509Cert).getBasicConstraints();
	}

	/**
	 * Null here means either that parsing failed or that the delegate has no such extension;
	 * callers cannot tell these apart.
	 */
	public List getExtendedKeyUsage()
		throws CertificateParsingException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getExtendedKeyUsage");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getExtendedKeyUsage();
	}

	public Collection getIssuerAlternativeNames()
		throws CertificateParsingException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getIssuerAlternativeNames");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getIssuerAlternativeNames();
	}

	/**
	 * Like the other getters below, this yields null rather than throwing when the certificate did
	 * not initialize.
	 */
	public Principal getIssuerDN()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getIssuerDN");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getIssuerDN();
	}

	public boolean[] getIssuerUniqueID()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getIssuerUniqueID");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getIssuerUniqueID();
	}

	public X500Principal getIssuerX500Principal()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getIssuerX500Principal");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getIssuerX500Principal();
	}

	public boolean[] getKeyUsage()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getKeyUsage");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getKeyUsage();
	}

	public Date getNotAfter()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getNotAfter");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getNotAfter();
	}

	public Date getNotBefore()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getNotBefore");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getNotBefore();
	}

	public BigInteger getSerialNumber()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSerialNumber");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSerialNumber();
	}

	public String getSigAlgName()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSigAlgName");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSigAlgName();
	}

	public String getSigAlgOID()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSigAlgOID");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSigAlgOID();
	}

	public byte[] getSigAlgParams()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSigAlgParams");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSigAlgParams();
	}

	public byte[] getSignature()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSignature");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSignature();
	}

	public Collection getSubjectAlternativeNames()
		throws CertificateParsingException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSubjectAlternativeNames");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSubjectAlternativeNames();
	}

	public Principal getSubjectDN()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSubjectDN");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSubjectDN();
	}

	public boolean[] getSubjectUniqueID()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSubjectUniqueID");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSubjectUniqueID();
	}

	public X500Principal getSubjectX500Principal()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getSubjectX500Principal");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getSubjectX500Principal();
	}

	public byte[] getTBSCertificate()
		throws CertificateEncodingException
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getTBSCertificate");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getTBSCertificate();
	}

	/**
	 * A parsed certificate reports 1, 2 or 3, so 0 marks a certificate that failed to initialize.
	 */
	public int getVersion()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getVersion");

		if (! InitedOK)
			return 0;

		return ((X509Certificate) SunX509Cert).getVersion();
	}

	/**
	 * False when uninitialized, so a failed certificate never claims to have unknown critical
	 * extensions.
	 */
	public boolean hasUnsupportedCriticalExtension()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "hasUnsupportedCriticalExtension");

		if (! InitedOK)
			return false;

		return ((X509Certificate) SunX509Cert).hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getCriticalExtensionOIDs");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs()
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getNonCriticalExtensionOIDs");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getNonCriticalExtensionOIDs();
	}

	/**
	 * oid is a dotted-decimal string; the delegate returns the DER-encoded extension value, or
	 * null when the extension is absent.
	 */
	public byte[] getExtensionValue(String oid)
	{
		Context.Log.LogFuncStart("ARJCA_Certificate", "getExtensionValue");

		if (! InitedOK)
			return null;

		return ((X509Certificate) SunX509Cert).getExtensionValue(oid);
	}

	public void SetAlias(String Alias)
	{
		this.Alias = Alias;
	}

	public String GetAlias()
	{
		return Alias;
	}

	/**
	 * Runs the superclass finalizer first, then drops the key reference through Cleanup.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();

		Cleanup();
	}

	/**
	 * Only the key reference is cleared; Value and the delegate stay, so other queries still
	 * answer after this call.
	 */
	public void Cleanup()
	{
		PublicKey = null;
	}
}
