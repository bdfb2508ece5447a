/*
 * Presents the RSA keys and certificates on the visible PKCS#11 slots as a Java KeyStore, with
 * each token object known by a derived alias. Most lookups search the tokens again:
 * FindVisibleObjectsOnSlots logs into each slot with the password kept by engineLoad and returns
 * objects with index-aligned labels and slots. ConvertLabelsToAliases then turns the labels into
 * aliases and drops duplicates, so an alias index picks both the object and its slot. Stored
 * entries are labelled with the context prefix plus the alias, which ConvertLabelsToAliases strips
 * again, so a stored alias reads back unchanged. Temporary session keys are copied to the token
 * when stored, and their chain certificates are stored under numbered aliases.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Entries are not cached in this class; each lookup reads the tokens anew through the shared
 * Context, so results follow whatever is on the tokens at call time.
 */
public class ARJCA_KeyStore extends KeyStoreSpi{

	/**
	 * Only logs; the Context field initializer runs before this body, so Context.Log is already
	 * set here.
	 */
	public ARJCA_KeyStore(){

		Context.Log.LogFuncStart("ARJCA_KeyStore","Constructor");
	}

	protected void finalize() throws Throwable{
		super.finalize();
	}
	
	/**
	 * Alias is a class prefix plus the bytes of the object's ID, cut to 36 characters, for example
	 * "CAPI Private, Sign, " followed by that value. Returns null if any attribute read fails.
	 */
	private String GetCAPIObjectAlias(AR_JPKCS11Object Obj){
		String Label = null;
		AR_JPKCS11ObjectAttribute Attributes[] =  new AR_JPKCS11ObjectAttribute[1];
		Attributes[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS); 
		int Class;
		try{
			Obj.getAttributeValues(Attributes);
			Class = Attributes[0].getIntAttributeValue();
		}
		catch (AR_JPKCS11Exception e1){
			Context.Log.ExceptionLog(e1);
			return null;
		}
		// For a private key the UNWRAP flag picks Exchange over Sign; for a public key the WRAP
		// flag below makes the same choice.
		if ( Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY.intValue() ){
			Attributes[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_UNWRAP); 
			boolean Unwrap;
			try{
				Obj.getAttributeValues(Attributes);
				Unwrap = Attributes[0].getBoolAttributeValue();
			}
			catch (AR_JPKCS11Exception e1){
				Context.Log.ExceptionLog(e1);
				return null;
			}
			if (Unwrap){
				Label = "CAPI Private, Exchange, ";
			}
			else{
				Label = "CAPI Private, Sign, ";
			}
		}
		if ( Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY.intValue() ){
			Attributes[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_WRAP); 
			boolean Wrap;
			try{
				Obj.getAttributeValues(Attributes);
				Wrap = Attributes[0].getBoolAttributeValue();
			}
			catch (AR_JPKCS11Exception e1){
				Context.Log.ExceptionLog(e1);
				return null;
			}
			if (Wrap){
				Label = "CAPI Public, Exchange, ";
			}
			else{
				Label = "CAPI Public, Sign, ";
			}
		}
		if ( Class == AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE.intValue() ){
			Label = "CAPI Certificate, ";
		}

		Attributes[0] = new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_ID);
		try{
			Obj.getAttributeValues(Attributes);
			// The ID bytes are read as text in the platform default charset, and only the first 36
			// characters go into the alias.
			String TempLabel = new String(Attributes[0].getByteArrayAttributeValue());
			if (TempLabel.length() > 36){
				TempLabel = TempLabel.substring(0,36);
			}
			Label += TempLabel;
		}
		catch (AR_JPKCS11Exception e1){
			Context.Log.ExceptionLog(e1);
			return null;
		}
		return Label;
	}

	/**
	 * Prefixes the token label with the object type and, for an RSA key, appends a space and the
	 * first 20 decimal digits of its modulus. A private key labelled "Mine" becomes "PKCS11
	 * Private RSA, Mine " followed by those digits, so two keys sharing a label still get
	 * different aliases. An object of another type keeps its label unchanged.
	 */
	private String GetPKCS11ObjectAlias(AR_JPKCS11Object Obj, String Label){
		BigInteger Modulus = null;
		if (Context.IsCertificate(Obj)){
			Label = "Certificate, " + Label;
		}
		else if ( Context.IsPrivateRSAKey(Obj) ){
			Label = "PKCS11 Private RSA, " + Label;
			Modulus = Context.GetObjectModulus(Obj);
		}
		else if ( Context.IsPublicRSAKey(Obj) ){
			Label = "PKCS11 Public RSA, " + Label;
			Modulus = Context.GetObjectModulus(Obj);
		}
		if (Modulus != null){
			Label = Label + " " + Modulus.toString().substring(0,20);
		}
		return Label;
	}

	/**
	 * Builds one alias per object. Objects, Labels and Slots stay index-aligned with the result,
	 * because callers use the alias index to pick the object and slot. A later object whose alias
	 * equals an earlier one, ignoring case, is removed from all three vectors, so the first one
	 * found keeps the alias. An object whose label or alias cannot be read (null) is removed the
	 * same way.
	 */
	private Vector ConvertLabelsToAliases(Vector Objects, Vector Labels, Vector Slots){
		Vector Aliases = new Vector();
		for (int i=0; i < Labels.size(); i++){	
			String Alias;
			String Label;
			Label = (String)Labels.elementAt(i);
			if (Label == null){
				Alias = null;
			}
			else if ( Label.startsWith(ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX) ){
				Alias = Label.substring(ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX.length());
			}
			else if ( Label.startsWith(ARJCA_Context.CSP_OBJECT_LABEL_PREFIX) ){
				Alias = GetCAPIObjectAlias((AR_JPKCS11Object)Objects.elementAt(i));
			}
			else{
				Alias = GetPKCS11ObjectAlias((AR_JPKCS11Object)Objects.elementAt(i),Label);
			}
			// j starts at -1, so a null alias can never equal Aliases.size() and always goes to
			// the removal branch.
			int j = -1;
			if (Alias != null)
			for (j=0 ; j<Aliases.size() ; j++) if ( Alias.compareToIgnoreCase((String)Aliases.elementAt(j)) == 0) break;
			if (j == Aliases.size()){
				Aliases.addElement(Alias);
			}
			else{//Delete the aliased Label and object !!!
				// Removing index i shifts later entries down by one, so the i-- below makes the
				// loop read the element that moved into index i.
				Objects.removeElementAt(i);
				if (Labels != null) Labels.removeElementAt(i);
				if (Slots != null) Slots.removeElementAt(i);
				i--;
			}
		}
		return Aliases;
	}

	/**
	 * Opens a session for one slot and logs in with the password kept by engineLoad. Returns null
	 * if the session cannot be had or the login fails; after a failed login it also tries a login
	 * with null before returning null. Otherwise returns public RSA keys, then private RSA keys,
	 * then certificates, in that order.
	 */
	public synchronized Vector FindVisibleObjectsOnSlot(
		AR_JPKCS11Slot Slot,
		Vector Labels // Will be filled if not null
	){
		AR_JPKCS11Session Session;
		if ( (Session = Context.GetSessionForSlot(Slot)) == null){
			Context.Log.Log("Error on Getting session for Slot",1);
			return null;
		}
		if (Context.Login(Session,Password) == false){
			Context.Log.Log("Error on Login with the password given on load",1);
			if ( Context.Login(Session,null) == false){
				Context.Log.Log("Error on Login with null",1);
			}
			return null;
		}
		// The key templates match on class and RSA key type, so keys of other types are never
		// listed; the certificate template matches class alone.
		AR_JPKCS11ObjectAttribute PublicKeys[]          = new  AR_JPKCS11ObjectAttribute[2];
		AR_JPKCS11ObjectAttribute PrivateKeys[]         = new  AR_JPKCS11ObjectAttribute[2];
		AR_JPKCS11ObjectAttribute Certificates[]        = new  AR_JPKCS11ObjectAttribute[1];
		PublicKeys[0]                             		= new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
		PublicKeys[1]                           		= new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
		PrivateKeys[0]                          		= new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
		PrivateKeys[1]                          		= new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
		Certificates[0]                          		= new AR_JPKCS11ObjectAttribute(AR_JPKCS11Object.AR_JPKCS11_CLASS, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);

		AR_JPKCS11Object PublicKeyObjects[], PrivateKeyObjects[], CertificateObjects[];
		try{
			PublicKeyObjects     = Session.findAllObjects(PublicKeys);
			PrivateKeyObjects    = Session.findAllObjects(PrivateKeys);
			CertificateObjects   = Session.findAllObjects(Certificates);
		}
		catch (Exception e1){
			Context.Log.ExceptionLog(e1);
			return null;
		}
		// Labels gets an entry only for objects that are kept, so Objects and Labels stay
		// index-aligned.
		Vector Objects = new Vector();
		AR_JPKCS11Object Obj = null;
		byte ID[] = null;
		for (int i=0; i < PublicKeyObjects.length; i++){
			// Objects with no ID, or whose ID text starts with "JCA TEMP OBJECT", are left out of
			// the store.
			if ( (ID = Context.GetObjectID(PublicKeyObjects[i]) ) == null) continue;
			if (new String(ID).startsWith("JCA TEMP OBJECT")) continue;
			Objects.addElement(PublicKeyObjects[i]);
			if (Labels != null) Labels.addElement(Context.GetObjectLabel(PublicKeyObjects[i]));
		}
		ID = null;
		for (int i=0; i < PrivateKeyObjects.length; i++){
			if ( (ID = Context.GetObjectID(PrivateKeyObjects[i]) ) == null) continue;
			if (new String(ID).startsWith("JCA TEMP OBJECT")) continue;
			Objects.addElement(PrivateKeyObjects[i]);
			if (Labels != null) Labels.addElement(Context.GetObjectLabel(PrivateKeyObjects[i]));
		}
		ID = null;
		for (int i=0; i < CertificateObjects.length; i++){
			if ( (ID = Context.GetObjectID(CertificateObjects[i]) ) == null) continue;
			if (new String(ID).startsWith("JCA TEMP OBJECT")) continue;
			Objects.addElement(CertificateObjects[i]);
			if (Labels != null) Labels.addElement(Context.GetObjectLabel(CertificateObjects[i]));
		}
		return Objects;
	}

	public synchronized Vector FindVisibleObjectsOnSlots(
		Vector Labels // Will be filled if not null
	){
		// Same search without tracking which slot each object came from.
		return FindVisibleObjectsOnSlots(Labels, null);
	}

	/**
	 * Concatenates the per-slot results. Slots gets the slot once for each object, so index i of
	 * Objects, Labels and Slots describes one object. A slot whose search returns null adds
	 * nothing. Returns null when no visible slots are found, or when either filled vector ends up
	 * a different size from Objects.
	 */
	public synchronized Vector FindVisibleObjectsOnSlots(
		Vector Labels, // Will be filled if not null
		Vector Slots // Will be filled if not null
	){
		AR_JPKCS11Slot AllSlots[] = Context.GetVisibleSlots();
		if (AllSlots == null) return null;

		// Both are cleared first because the per-slot searches only append to them.
		if (Labels != null) Labels.clear();
		if (Slots != null) Slots.clear();
		Vector		Objects = new Vector();
		Vector		SlotObjects = null;
		for (int i=0; i < AllSlots.length; i++){
			SlotObjects = FindVisibleObjectsOnSlot(AllSlots[i], Labels);
			if (SlotObjects != null){
				for (int j=0 ; j<SlotObjects.size() ; j++){
					Objects.addElement(SlotObjects.elementAt(j));
					if (Slots != null) 	Slots.addElement(AllSlots[i]);
				}
				SlotObjects = null;
			}	
		}
		SlotObjects = null;
		// A size mismatch would break the index alignment callers rely on, so the whole result is
		// dropped rather than returned misaligned.
		if ( Labels != null && (Objects.size() != Labels.size()) ){
			Objects = SlotObjects = null;
			return null;
		}
		if ( Slots != null && (Objects.size() != Slots.size()) ){
			Objects = SlotObjects = null;
			return null;
		}
	
		return Objects;
	}

	/**
	 * Returns null when the slot search fails, an empty enumeration when it finds nothing, and
	 * otherwise the aliases left after duplicates are removed.
	 */
	public Enumeration engineAliases_internal()
	{
		Vector Labels = new Vector();
	
		Vector Objects;
		if ( (Objects = FindVisibleObjectsOnSlots(Labels) ) != null){
			// No labels means no objects, so the empty Labels vector itself serves as the empty
			// enumeration.
			if (Labels.size() > 0){
				Vector Aliases = ConvertLabelsToAliases(Objects, Labels, null);
				return Aliases.elements();
			}
			else{
				return Labels.elements();
			}
		}
		return null;
	}

	/**
	 * Wraps engineAliases_internal with start and end log lines; a null result goes to the caller
	 * unchanged.
	 */
	public Enumeration engineAliases()
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineAliases");
		Enumeration Ret = engineAliases_internal();
		if (Ret == null){
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineAliases return null");
		}
		else{
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineAliases return OK");
		}
		return Ret;
	}
	
	/**
	 * Quiet turns off logging. The set methods use it for their existence check. The compare is
	 * case-sensitive.
	 */
	public boolean engineContainsAlias_internal(String alias, boolean Quiet)
	{
		if (Quiet == false) Context.Log.LogFuncStart("ARJCA_KeyStore","engineContainsAlias");
		if (Quiet == false) Context.Log.Log("Asking for Alias : " + alias,1);
		Enumeration Aliases;
		if ( (Aliases = engineAliases_internal()) == null){
			if (Quiet == false) Context.Log.LogFuncEnd("ARJCA_KeyStore","engineContainsAlias return false");
			return false;
		}
		while( Aliases.hasMoreElements() ) {
			// Exact, case-sensitive match, while ConvertLabelsToAliases drops duplicates ignoring
			// case; "Key" and "key" are one entry there but only one spelling matches here.
			if ( ((String)Aliases.nextElement()).compareTo(alias) == 0 ){
				if (Quiet == false) Context.Log.LogFuncEnd("ARJCA_KeyStore","engineContainsAlias return true");
				return true;
			}
		}	
		if (Quiet == false) Context.Log.LogFuncEnd("ARJCA_KeyStore","engineContainsAlias return false");
		return false;
	}

	public boolean engineContainsAlias(String alias)
	{
		return engineContainsAlias_internal(alias,false);
	}
	
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineDeleteEntry");
		Context.Log.Log("Deleting Alias : " + alias,1);
		Vector Labels = new Vector();	
		Vector Objects;
		// If the search fails or nothing matches, the method logs and returns without throwing.
		if ( (Objects = FindVisibleObjectsOnSlots(Labels)) != null){
			if (Labels.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineDeleteEntry, alias not found");
				return;
			}
			// Objects is trimmed in step with Aliases, so index i below names the same entry in
			// both.
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, null);
			// Only the first object with this alias is destroyed. A destroy failure is logged and
			// thrown as KeyStoreException.
			for (int i=0 ; i<Objects.size() ; i++){
				if ( alias.compareTo((String)Aliases.elementAt(i) ) == 0){
					try{
						((AR_JPKCS11Object)Objects.elementAt(i)).destroy();
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineDeleteEntry, Destroy OK");
						return;
					}
					catch (AR_JPKCS11Exception e1){
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineDeleteEntry, Error on Destroy");
						throw new KeyStoreException("Error on Destroy: " + e1.getCode());
					}
				}
			}
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineDeleteEntry, alias not found");
	}
	
	/**
	 * Finds the object whose alias matches exactly. A certificate object is wrapped together with
	 * its public key, when found, and tagged with the alias so engineGetCertificateAlias can
	 * return that alias later. A key object yields the certificate found for that key. Returns
	 * null when nothing matches or no wrapper can be built.
	 */
	public Certificate engineGetCertificate(String alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineGetCertificate");
		Context.Log.Log("Asking for Alias : " + alias,1);
		AR_JPKCS11Object Obj = null;
		AR_JPKCS11Slot Slot = null;
		Vector Labels = new Vector();
		Vector Slots = new Vector();
		Vector Objects = FindVisibleObjectsOnSlots(Labels, Slots);
		if (Objects != null){
			if (Objects.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificate, alias not found");
				return null;
			}
			// Slots is passed too so it is trimmed along with Objects, keeping Slots.elementAt(i)
			// the slot of object i.
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, Slots);
			for (int i=0 ; i<Aliases.size() ; i++){
				if ( alias.compareTo((String)Aliases.elementAt(i) ) == 0){
					if (Context.IsCertificate((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						ARJCA_RSAPublicKey PubKey = Context.CreatePublicForCertificate((AR_JPKCS11Object)(Objects.elementAt(i)),(AR_JPKCS11Slot)Slots.elementAt(i) );
						// A missing public key is only logged; the certificate is still built with
						// a null key.
						if (PubKey == null) Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificate, cannot find public key for cert");
						ARJCA_Certificate Cert = Context.CreateARJCACertificate((AR_JPKCS11Slot)Slots.elementAt(i),(AR_JPKCS11Object)(Objects.elementAt(i)),PubKey );
						if (Cert != null){
							Cert.SetAlias(alias);
							Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificate OK");
							return Cert;
						}
					}
					else if (Context.IsPrivateRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) || Context.IsPublicRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						ARJCA_Certificate ARCert = Context.CreateCertificateForKey((AR_JPKCS11Object)(Objects.elementAt(i)),(AR_JPKCS11Slot)Slots.elementAt(i) );
						if (ARCert == null){
							Context.Log.LogFuncEnd("ARJCA_KeyStore","Error on getting certificate for key");
							return null;
						}
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificate OK");
						return ARCert;
					}
				}
			}	
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificate, alias not found");
		return null;
	}
	
	/**
	 * Returns an alias only for this provider's certificates, which carry the alias set by
	 * engineGetCertificate; any other Certificate type gives null.
	 */
	public String engineGetCertificateAlias(Certificate cert)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineGetCertificateAlias");
		if (cert instanceof ARJCA_Certificate){
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificateAlias OK");
			return ((ARJCA_Certificate)cert).GetAlias();
		}
		else{
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCertificateAlias, not AR Cert");
			return null;
		}
	}
	
	/**
	 * The chain holds at most the single certificate that engineGetCertificate returns; no issuer
	 * certificates are looked up.
	 */
	public Certificate[] engineGetCertificateChain(String alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineGetCertificateChain");
		Context.Log.Log("Asking for Alias : " + alias,1);
		Certificate Certs[] = new Certificate[1];
		Certs[0] = engineGetCertificate(alias);
		if (Certs[0] != null){
			Context.Log.Log("engineGetCertificateChain - Returning Certificate",1);
			return Certs;
		}
		else{
			Context.Log.Log("engineGetCertificateChain - No Certificates found for alias",1);
			return null;
		}	
	}
	
	/**
	 * A key reports its own creation date. A certificate reports the creation date of the public
	 * key object found for it on the same slot; if none is found, the loop goes on and the method
	 * ends with null.
	 */
	public Date engineGetCreationDate(String alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineGetCreationDate");
		Context.Log.Log("Asking for Alias : " + alias,1);

		Vector Labels = new Vector();
		Vector Slots = new Vector();
		Vector Objects;
		if ( (Objects = FindVisibleObjectsOnSlots(Labels, Slots)) != null){
			if (Objects.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCreationDate, object not found");
				return null;
			}
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, Slots);
			for (int i=0 ; i<Aliases.size() ; i++){
				if ( alias.compareTo((String)Aliases.elementAt(i) ) == 0){					
					if (Context.IsPublicRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){ 
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCreationDate OK");
						return Context.GetObjectCreationDate((AR_JPKCS11Object)(Objects.elementAt(i)));
					}
					else if (Context.IsPrivateRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) )  ){
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCreationDate OK");
						return Context.GetObjectCreationDate((AR_JPKCS11Object)(Objects.elementAt(i)));
					}
					else if (Context.IsCertificate((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						AR_JPKCS11Object Obj; 
						if ((Obj = Context.FindPublicForCertificate((AR_JPKCS11Object)(Objects.elementAt(i)),(AR_JPKCS11Slot)Slots.elementAt(i) ) ) != null){
							return Context.GetObjectCreationDate(Obj);
						}
					}
				}
			}
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetCreationDate, object not found");
		return null;
	}
	
	/**
	 * Wraps the matching token object in this provider's public or private RSA key class and tags
	 * it with the alias. A certificate entry, or no match, gives null.
	 */
	public Key engineGetKey(String alias, char[] password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineGetKey");
		Context.Log.Log("Asking for Alias : " + alias,1);
		Vector Labels = new Vector();
		Vector Slots = new Vector();		
		Vector Objects;
		if ( (Objects = FindVisibleObjectsOnSlots(Labels, Slots)) != null){
			if (Objects.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetKey, object not found");
				return null;
			}
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, Slots);
			for (int i=0 ; i<Aliases.size() ; i++){
				if ( alias.compareTo((String)Aliases.elementAt(i) ) == 0){
					if (Context.IsPublicRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						ARJCA_RSAPublicKey PubKey = Context.CreateARJCAPublicRSAKey((AR_JPKCS11Slot)Slots.elementAt(i),((AR_JPKCS11Object)(Objects.elementAt(i))), false);
						PubKey.SetAlias(alias);
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetKey, Public key found");
						return PubKey;
					}
					else if (Context.IsPrivateRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) )  ){
						ARJCA_RSAPrivateKey PrivKey = Context.CreateARJCAPrivateRSAKey((AR_JPKCS11Slot)Slots.elementAt(i),((AR_JPKCS11Object)(Objects.elementAt(i))), false);
						PrivKey.SetAlias(alias);
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetKey, Private key found");
						return PrivKey;
					}
				}
			}
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineGetKey, object not found");
		return null;
	}
	
	/**
	 * True only when the exact alias names a certificate object; a key under that alias gives
	 * false.
	 */
	public boolean engineIsCertificateEntry(String alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineIsCertificateEntry");
		Context.Log.Log("Asking for Alias : " + alias,1);
		Vector Labels = new Vector();
		Vector Slots = new Vector();
		Vector Objects;
		if ( (Objects = FindVisibleObjectsOnSlots(Labels, Slots)) != null){
			if (Objects.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsCertificateEntry, object not found");
				return false;
			}
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, Slots);
			for (int i=0 ; i<Aliases.size() ; i++){
				if ( alias.compareTo((String)Aliases.elementAt(i) ) == 0){
					if (Context.IsCertificate((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsCertificateEntry, return true");
						return true;
					}
				}
			}	
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsCertificateEntry, return false");
		return false;
	}
	
	/**
	 * True when the exact alias names a public or a private RSA key object, so a lone public key
	 * counts as a key entry too.
	 */
	public boolean engineIsKeyEntry(String alias)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineIsKeyEntry");
		Context.Log.Log("Asking for Alias : " + alias,1);
		Vector Labels = new Vector();
		Vector Slots = new Vector();
		Vector Objects;
		if ( (Objects = FindVisibleObjectsOnSlots(Labels, Slots)) != null){
			if (Objects.size() == 0){
				Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsKeyEntry, object not found");
				return false;
			}
			Vector Aliases = ConvertLabelsToAliases(Objects, Labels, Slots);
			for (int i=0 ; i<Aliases.size() ; i++){
				if ( alias.compareTo( (String)Aliases.elementAt(i) ) == 0){
					if (Context.IsPrivateRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsKeyEntry, return true, Private");
						return true;
					}
					else if ( Context.IsPublicRSAKey((AR_JPKCS11Object)(Objects.elementAt(i)) ) ){
						Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsKeyEntry, return true, Public");
						return true;
					}
				}
			}	
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineIsKeyEntry, return false");
		return false;
	}

	/**
	 * Stores an X.509 certificate under the prefix plus alias. Nothing happens if the alias
	 * already exists, encoding fails or the certificate is not X.509. If the same certificate
	 * value is already on the slot it is only relabelled, and only when SetLabel is true.
	 * Otherwise a new object is created, labelled and given an ID: the passed ID when given; for a
	 * key of this provider with no ID, the key object's own ID, so certificate and key share one.
	 */
	public void engineSetCertificateEntry_internal(
		String alias,
		Certificate cert,
		byte ID[],
		boolean SetLabel
	){          
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineSetCertificateEntry");
			
		Context.Log.Log("Giving Alias : " + alias,1); 

		if(engineContainsAlias_internal( alias, true)) {
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSetCertificateEntry, alias already exists");
			return;
		}
		byte b[] = null;
		try{
			b = cert.getEncoded();
		}
		catch (CertificateEncodingException e1){
			Context.Log.ExceptionLog(e1);
			return;
		}

		if (cert instanceof X509Certificate){
			PublicKey pub = cert.getPublicKey();
			// A key of this provider knows its slot, so the certificate is placed on the same
			// token as that key.
			if (pub instanceof ARJCA_RSAPublicKey){
				Context.Log.Log("cert corresponds to our key that was already stored",1);
				AR_JPKCS11Object Obj;
				AR_JPKCS11Slot	Slot;
				Slot = ((ARJCA_RSAPublicKey)pub).GetSlot();
				if ( (Obj = Context.FindCertificateByValue(Slot,b)) != null){
					if (SetLabel == true) Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
				}
				else if ( (Obj = Context.CreateCertificateObject(Slot,cert)) != null){
					Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
					if (ID == null){
						Context.SetObjectID(Obj,Context.GetObjectID(((ARJCA_RSAPublicKey)pub).GetObject()));
					}
					else{
						Context.SetObjectID(Obj,ID);
					}
				}
			}
			else{
				String Algorithm;
				Algorithm = pub.getAlgorithm();
				// Certificates for foreign keys are accepted only when the key algorithm is RSA.
				if ( !"RSA".equals(Algorithm) ){
					Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSetCertificateEntry, Cert Pub key is not RSA, is " + Algorithm + ", not RSA keys are not supported");
					return;
				}
				Context.Log.Log("public key is not ours",1);
				AR_JPKCS11Object Obj;
				AR_JPKCS11Slot	Slot;
				// A certificate for a key that is not ours goes on the current slot. It gets the ID
				// passed in, if any, in place of the default one it was created with.
				Slot = Context.GetCurrentSlot();
				if ( (Obj = Context.FindCertificateByValue(Slot,b)) != null){
					if (SetLabel == true) Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
				}
				else if ( (Obj = Context.CreateCertificateObject(Slot,cert)) != null){
					Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
					if (ID != null){
						Context.SetObjectID(Obj,ID);
					}
				}
			}
		}

		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSetCertificateEntry, OK");
		return;
	}	

	/**
	 * Public entry point: no preset ID, and an existing certificate with the same value is
	 * relabelled to this alias.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert)
	{
		engineSetCertificateEntry_internal(alias,cert,null,true);	
	}

	/**
	 * Keys given as encoded bytes are not stored; this overload only logs.
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate chain[])
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineSetKeyEntry CUSTOM KEYS ARE NOT SUPPORTED");
	}
	
	/**
	 * Stores a key under alias, then each chain certificate, then, for a private key that was
	 * temporary, its public half under alias plus ", public". Foreign RSA keys are first
	 * translated into this provider's key classes. The quiet alias check at the start makes an
	 * existing alias a silent no-op.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineSetKeyEntry");
		Context.Log.Log("Giving Alias : "+alias,1);
		byte ID[] = null;
		boolean AddPublic = false;

		if( engineContainsAlias_internal(alias, true) ) {
			Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSetKeyEntry - Alias already Exists");
			return;
		}

		if (key instanceof ARJCA_RSAPrivateKey){
			AR_JPKCS11Object Obj = null;
			ARJCA_RSAPrivateKey PrivKey;
			PrivKey = ((ARJCA_RSAPrivateKey)key);
			if ( (Obj = PrivKey.GetObject()) == null){
				return;
			}
			// A temporary key gets its label and an ID built from its modulus before the copy, so
			// the token copy carries both. The generic copy is tried first and the key-type copy
			// only when it fails. The key object then points at the token copy and is no longer
			// marked temporary.
			if ( PrivKey.GetTempObjectFlag() ){
				Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
				ID = Context.GetIDInCAPIFormat( PrivKey.getModulus().toByteArray() );
				Context.SetObjectID(Obj,ID);
				AR_JPKCS11Object TokenObj = null;
				if ( (TokenObj = Context.CopyObjectToToken(PrivKey.GetSlot(),Obj,true)) == null){
					if ( (TokenObj = Context.CopyPrivateRSAKeyToToken(PrivKey.GetSlot(),Obj)  ) == null){
						Context.Log.Log("Error on copy private to Token !!",1);
						return;
					}
				}
				PrivKey.SetNewObjectDeleteOld(TokenObj);
				PrivKey.SetTempObject(false);
				// Only a private key that was temporary sets this, so its public half is saved
				// after the chain.
				AddPublic = true;
			}
			else{
				// A key already on the token is only relabelled; ID stays null, so chain
				// certificates get no preset ID.
				Context.SetObjectLabel(Obj, ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
			}
		}
		else if (key instanceof ARJCA_RSAPublicKey){
			ARJCA_RSAPublicKey PubKey;
			AR_JPKCS11Object Obj = null;

			PubKey = (ARJCA_RSAPublicKey)key;

			if ( (Obj = PubKey.GetObject()) == null){
				return;
			}

			if ( PubKey.GetTempObjectFlag() ){
				Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias); 
				ID = Context.GetIDInCAPIFormat( PubKey.getModulus().toByteArray() );
				Context.SetObjectID(Obj,ID);
				AR_JPKCS11Object TokenObj = null;
				if ( (TokenObj = Context.CopyObjectToToken(PubKey.GetSlot(), Obj, false)) == null){
					if ( (TokenObj = Context.CopyPublicRSAKeyToToken(PubKey.GetSlot(),Obj)  ) == null){
						Context.Log.Log("Error on copy public to Token !!",1);
						return;
					}
				}
				PubKey.SetNewObjectDeleteOld(TokenObj);
				PubKey.SetTempObject(false);
			}
			else{
				Context.SetObjectLabel(Obj,ARJCA_Context.ARJCA_OBJECT_LABEL_PREFIX + alias);
			}
		}
		else{
			Context.Log.Log("Storing not AR created/generated Key",1);
			if ( (key instanceof RSAPrivateCrtKey) || (key instanceof RSAPublicKey) ){
				KeyFactory kf;
				try{
					Context.Log.Log("Creating key factory..",1);
					// A foreign RSA key is turned into this provider's key and stored by the
					// recursive call. That call also stores the chain, so this call returns at
					// once to avoid storing it twice. A private key gets its public half, made
					// from its modulus and public exponent, so that the public is stored too.
					kf = KeyFactory.getInstance("RSA","ARJCA");
					Context.Log.Log("Translating key into our format..",1);
					// translateKey turns the foreign key into this provider's key; the casts below
					// rely on that result type.
					Key NativeKey = kf.translateKey(key);
					if (key instanceof RSAPrivateCrtKey){
						RSAPrivateCrtKey CrtKey = (RSAPrivateCrtKey)key;
						((ARJCA_RSAPrivateKey)NativeKey).SetPublic((ARJCA_RSAPublicKey)kf.generatePublic(
							new RSAPublicKeySpec(CrtKey.getModulus(), CrtKey.getPublicExponent())));
					}
					Context.Log.Log("Saving Key..",1);
					engineSetKeyEntry(alias, NativeKey, password, chain);
				   	return;
				}
				catch (Exception e2){
					Context.Log.ExceptionLog(e2);
					return;
				}
			}
			else{
				Context.Log.Log("Error, User wants to store not public, not private key",1);
			}
		}

		// Each chain certificate is stored with SetLabel false, so a certificate already on the
		// token keeps its own label, while a new one gets ID when it is set.
		if (chain != null){
			for (int i=0 ; i<chain.length ; i++){
				// Alias "k" gives the chain aliases "k, 1", "k, 2", "k, 3".
				engineSetCertificateEntry_internal((alias + ", " + (i + 1)),chain[i],ID,false);
			}
		}
		
		if (AddPublic == true){
			ARJCA_RSAPublicKey PublicKey;
			PublicKey = ((ARJCA_RSAPrivateKey)key).GetPublic();
			Context.Log.Log("Now save the public for this private as well, alias : " + alias + ", public",1);
			// Only a public half that is still temporary is stored; the recursive call passes a
			// null chain, so only the key is saved.
			if (PublicKey.GetTempObjectFlag()){
				engineSetKeyEntry(alias + ", public", PublicKey, password, null);
			}	
		}
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSetKeyEntry, OK");
	}
	
	/**
	 * Counts aliases after duplicates and unreadable objects are dropped; two objects whose
	 * aliases differ only in case count as one.
	 */
	public int engineSize()
	{
		int		Size;
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineSize");
		Vector Labels = new Vector();
		Vector Objects = FindVisibleObjectsOnSlots(Labels);
		Vector Aliases = ConvertLabelsToAliases(Objects, Labels, null);
		Size = Aliases.size();
		Context.Log.LogFuncEnd("ARJCA_KeyStore","engineSize, Store size is " + Size);
		return Size;
	}
	
	/**
	 * Keeps the password as a String for the slot logins in FindVisibleObjectsOnSlot; the stream
	 * is not read. A null password is kept as null.
	 */
	public void engineLoad(InputStream stream, char[] password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineLoad");
		if (password == null){
			Context.Log.Log("Warning : Password is null",1);
			Password = null;
		}
		else{
			Password = new String(password);
		}
	}
	
	/**
	 * Writes a fixed eight-byte marker to the stream and no key data; a write failure is ignored.
	 */
	public void engineStore(OutputStream stream, char[] password)
	{
		Context.Log.LogFuncStart("ARJCA_KeyStore","engineStore, Not Supported by AR Store");
		byte b[] = new byte[8];
		b[0] = 0x41;
		b[1] = 0x52;
		b[2] = 0x20;
		b[3] = 0x53;
		b[4] = 0x74;
		b[5] = 0x6f;
		b[6] = 0x72;
		b[7] = 0x65;
		try{
			stream.write(b);
		}
		catch (IOException e1){}
	}

	/**
	 * One context per store instance supplies the log, the slots and sessions, and the token reads
	 * and writes used here.
	 */
	private ARJCA_Context  Context = new ARJCA_Context();
	/**
	 * Set by engineLoad and null until then; each slot login in FindVisibleObjectsOnSlot uses it.
	 */
	private String Password;
}
