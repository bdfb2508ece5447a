package COM.landevan.jpkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 *
 * This is the class for object that are on the smart card.
 * This class includes the attributes and functions for the
 * class.  Not all objects will have values for all items in
 * this class since some of them only apply to a group or a sub-group
 * of objects.  This actual object is an abstract class and is
 * not instantiated.
 */

public abstract class AR_JPKCS11Object
{
	/**
	 * The following are used to represent the attribute types
	 * of objects that can be on the card.
	 */
	public static final int AR_JPKCS11_CLASS			   = 0x00000000;
	public static final int AR_JPKCS11_TOKEN			   = 0x00000001;
	public static final int AR_JPKCS11_PRIVATE			   = 0x00000002;
	public static final int AR_JPKCS11_LABEL			   = 0x00000003;
	public static final int AR_JPKCS11_APPLICATION		   = 0x00000010;
	public static final int AR_JPKCS11_VALUE			   = 0x00000011;
	public static final int AR_JPKCS11_CERTIFICATE_TYPE	   = 0x00000080;
	public static final int AR_JPKCS11_ISSUER			   = 0x00000081;
	public static final int AR_JPKCS11_SERIAL_NUMBER	   = 0x00000082;
	public static final int AR_JPKCS11_KEY_TYPE			   = 0x00000100;
	public static final int AR_JPKCS11_SUBJECT			   = 0x00000101;
	public static final int AR_JPKCS11_ID				   = 0x00000102;
	public static final int AR_JPKCS11_SENSITIVE		   = 0x00000103;
	public static final int AR_JPKCS11_ENCRYPT			   = 0x00000104;
	public static final int AR_JPKCS11_DECRYPT			   = 0x00000105;
	public static final int AR_JPKCS11_WRAP				   = 0x00000106;
	public static final int AR_JPKCS11_UNWRAP			   = 0x00000107;
	public static final int AR_JPKCS11_SIGN				   = 0x00000108;
	public static final int AR_JPKCS11_SIGN_RECOVER		   = 0x00000109;
	public static final int AR_JPKCS11_VERIFY			   = 0x0000010A;
	public static final int AR_JPKCS11_VERIFY_RECOVER      = 0x0000010B;
	public static final int AR_JPKCS11_DERIVE			   = 0x0000010C;
	public static final int AR_JPKCS11_START_DATE		   = 0x00000110;
	public static final int AR_JPKCS11_END_DATE			   = 0x00000111;
	public static final int AR_JPKCS11_MODULUS			   = 0x00000120;
	public static final int AR_JPKCS11_MODULUS_BITS		   = 0x00000121;
	public static final int AR_JPKCS11_PUBLIC_EXPONENT	   = 0x00000122;
	public static final int AR_JPKCS11_PRIVATE_EXPONENT	   = 0x00000123;
	public static final int AR_JPKCS11_PRIME_1			   = 0x00000124;
	public static final int AR_JPKCS11_PRIME_2			   = 0x00000125;
	public static final int AR_JPKCS11_EXPONENT_1		   = 0x00000126;
	public static final int AR_JPKCS11_EXPONENT_2		   = 0x00000127;
	public static final int AR_JPKCS11_COEFFICIENT		   = 0x00000128;
	public static final int AR_JPKCS11_PRIME			   = 0x00000130;
	public static final int AR_JPKCS11_SUBPRIME			   = 0x00000131;
	public static final int AR_JPKCS11_BASE				   = 0x00000132;
	public static final int AR_JPKCS11_VALUE_BITS		   = 0x00000160;
	public static final int AR_JPKCS11_VALUE_LEN		   = 0x00000161;
	public static final int AR_JPKCS11_EXTRACTABLE		   = 0x00000162;
	public static final int AR_JPKCS11_LOCAL			   = 0x00000163;
	public static final int AR_JPKCS11_NEVER_EXTRACTABLE   = 0x00000164;
	public static final int AR_JPKCS11_ALWAYS_SENSITIVE	   = 0x00000165;
	public static final int AR_JPKCS11_MODIFIABLE		   = 0x00000170;
	public static final int AR_JPKCS11_ECDSA_PARAMS		   = 0x00000180;
	public static final int AR_JPKCS11_EC_POINT			   = 0x00000181;
	/**
	 * VENDOR_DEFINED has only the top bit set. attrTypeToString still finds its name, but
	 * attrToString has no case for it and prints "INVALID ATTRIBUTE".
	 */
	public static final int AR_JPKCS11_VENDOR_DEFINED	   = 0x80000000;

	/**
	 * The following are types of classes that object classes can be.
	 */
	public static final Integer AR_JPKCS11_CLASS_DATA	        = new Integer( 0x00000000 );
	/**
	 * classToString uses the class value itself as the index into classNames, so these values must
	 * stay 0 to 4, in the same order as classNames.
	 */
	public static final Integer AR_JPKCS11_CLASS_CERTIFICATE	= new Integer( 0x00000001 );
	public static final Integer AR_JPKCS11_CLASS_PUBLIC_KEY	    = new Integer( 0x00000002 );
	public static final Integer AR_JPKCS11_CLASS_PRIVATE_KEY	= new Integer( 0x00000003 );
	public static final Integer AR_JPKCS11_CLASS_SECRET_KEY	    = new Integer( 0x00000004 );

	/**
	 * The following are types of key types that object keys can be.
	 */
	public static final Integer AR_JPKCS11_KEY_TYPE_RSA			 = new Integer( 0x00000000 );
	public static final Integer AR_JPKCS11_KEY_TYPE_DSA			 = new Integer( 0x00000001 );
	public static final Integer AR_JPKCS11_KEY_TYPE_DH			 = new Integer( 0x00000002 );
	public static final Integer AR_JPKCS11_KEY_TYPE_ECDSA		 = new Integer( 0x00000003 );
	public static final Integer AR_JPKCS11_KEY_TYPE_KEA			 = new Integer( 0x00000005 );
	public static final Integer AR_JPKCS11_KEY_TYPE_GENERIC_SECRET = new Integer( 0x00000010 );
	public static final Integer AR_JPKCS11_KEY_TYPE_RC2			 = new Integer( 0x00000011 );
	public static final Integer AR_JPKCS11_KEY_TYPE_RC4			 = new Integer( 0x00000012 );
	public static final Integer AR_JPKCS11_KEY_TYPE_DES			 = new Integer( 0x00000013 );
	public static final Integer AR_JPKCS11_KEY_TYPE_DES2		 = new Integer( 0x00000014 );
	public static final Integer AR_JPKCS11_KEY_TYPE_DES3		 = new Integer( 0x00000015 );
	public static final Integer AR_JPKCS11_KEY_TYPE_CAST		 = new Integer( 0x00000016 );
	public static final Integer AR_JPKCS11_KEY_TYPE_CAST3		 = new Integer( 0x00000017 );
	public static final Integer AR_JPKCS11_KEY_TYPE_CAST5		 = new Integer( 0x00000018 );
	/**
	 * CAST128 shares 0x18 with CAST5. keyTypeToString takes the first match in keyTypeList, so
	 * this value always prints as "CAST5".
	 */
	public static final Integer AR_JPKCS11_KEY_TYPE_CAST128		 = new Integer( 0x00000018 );
	public static final Integer AR_JPKCS11_KEY_TYPE_RC5			 = new Integer( 0x00000019 );
	public static final Integer AR_JPKCS11_KEY_TYPE_IDEA		 = new Integer( 0x0000001A );
	public static final Integer AR_JPKCS11_KEY_TYPE_SKIPJACK	 = new Integer( 0x0000001B );
	public static final Integer AR_JPKCS11_KEY_TYPE_BATON		 = new Integer( 0x0000001C );
	public static final Integer AR_JPKCS11_KEY_TYPE_JUNIPER	     = new Integer( 0x0000001D );
	public static final Integer AR_JPKCS11_KEY_TYPE_CDMF		 = new Integer( 0x0000001E );

	/**
	 * The following is a list of types of certificates that a
	 * certificate can be.
	 */
	public static final Integer AR_JPKCS11_CERTIFICATE_TYPE_X509 = new Integer( 0x00000000 );

	/** Attribute list */
	static final int attrTypeList[] = new int[] {
		AR_JPKCS11_CLASS,
		AR_JPKCS11_TOKEN,
		AR_JPKCS11_PRIVATE,
		AR_JPKCS11_LABEL,
		AR_JPKCS11_APPLICATION,
		AR_JPKCS11_VALUE,
		AR_JPKCS11_CERTIFICATE_TYPE,
		AR_JPKCS11_ISSUER,
		AR_JPKCS11_SERIAL_NUMBER,
		AR_JPKCS11_KEY_TYPE,
		AR_JPKCS11_SUBJECT,
		AR_JPKCS11_ID,
		AR_JPKCS11_SENSITIVE,
		AR_JPKCS11_ENCRYPT,
		AR_JPKCS11_DECRYPT,
		AR_JPKCS11_WRAP,
		AR_JPKCS11_UNWRAP,
		AR_JPKCS11_SIGN,
		AR_JPKCS11_SIGN_RECOVER,
		AR_JPKCS11_VERIFY,
		AR_JPKCS11_VERIFY_RECOVER,
		AR_JPKCS11_DERIVE,
		AR_JPKCS11_START_DATE,
		AR_JPKCS11_END_DATE,
		AR_JPKCS11_MODULUS,
		AR_JPKCS11_MODULUS_BITS,
		AR_JPKCS11_PUBLIC_EXPONENT,
		AR_JPKCS11_PRIVATE_EXPONENT,
		AR_JPKCS11_PRIME_1,
		AR_JPKCS11_PRIME_2,
		AR_JPKCS11_EXPONENT_1,
		AR_JPKCS11_EXPONENT_2,
		AR_JPKCS11_COEFFICIENT,
		AR_JPKCS11_PRIME,
		AR_JPKCS11_SUBPRIME,
		AR_JPKCS11_BASE,
		AR_JPKCS11_VALUE_BITS,
		AR_JPKCS11_VALUE_LEN,
		AR_JPKCS11_EXTRACTABLE,
		AR_JPKCS11_LOCAL,
		AR_JPKCS11_NEVER_EXTRACTABLE,
		AR_JPKCS11_ALWAYS_SENSITIVE,
		AR_JPKCS11_MODIFIABLE,
		AR_JPKCS11_ECDSA_PARAMS,
		AR_JPKCS11_EC_POINT,
		AR_JPKCS11_VENDOR_DEFINED
	};

	/** The names of the attributes as strings (for display purposes) */
	private static final String attrTypeNames[] = new String[] {
		"CLASS",
		"TOKEN",
		"PRIVATE",
		"LABEL",
		"APPLICATION",
		"VALUE",
		"CERTIFICATE_TYPE",
		"ISSUER",
		"SERIAL_NUMBER",
		"KEY_TYPE",
		"SUBJECT",
		"ID",
		"SENSITIVE",
		"ENCRYPT",
		"DECRYPT",
		"WRAP",
		"UNWRAP",
		"SIGN",
		"SIGN_RECOVER",
		"VERIFY",
		"VERIFY_RECOVER",
		"DERIVE",
		"START_DATE",
		"END_DATE",
		"MODULUS",
		"MODULUS_BITS",
		"PUBLIC_EXPONENT",
		"PRIVATE_EXPONENT",
		"PRIME_1",
		"PRIME_2",
		"EXPONENT_1",
		"EXPONENT_2",
		"COEFFICIENT",
		"PRIME",
		"SUBPRIME",
		"BASE",
		"VALUE_BITS",
		"VALUE_LEN",
		"EXTRACTABLE",
		"LOCAL",
		"NEVER_EXTRACTABLE",
		"ALWAYS_SENSITIVE",
		"MODIFIABLE",
		"ECDSA_PARAMS",
		"EC_POINT",
		"VENDOR_DEFINED"
	};

	/** Array of class values for the
     * various classes that are
     * available.
     */
	private static final Integer classList[] = new Integer[] {
		AR_JPKCS11_CLASS_DATA,
		AR_JPKCS11_CLASS_CERTIFICATE,
		AR_JPKCS11_CLASS_PUBLIC_KEY,
		AR_JPKCS11_CLASS_PRIVATE_KEY,
		AR_JPKCS11_CLASS_SECRET_KEY
	};

	/** Array of key types for the
     * various keys that are available.
     */
	private static final Integer keyTypeList[] = new Integer[] {
		AR_JPKCS11_KEY_TYPE_RSA,
		AR_JPKCS11_KEY_TYPE_DSA,
		AR_JPKCS11_KEY_TYPE_DH,
		AR_JPKCS11_KEY_TYPE_ECDSA,
		AR_JPKCS11_KEY_TYPE_KEA,
		AR_JPKCS11_KEY_TYPE_GENERIC_SECRET,
		AR_JPKCS11_KEY_TYPE_RC2,
		AR_JPKCS11_KEY_TYPE_RC4,
		AR_JPKCS11_KEY_TYPE_DES,
		AR_JPKCS11_KEY_TYPE_DES2,
		AR_JPKCS11_KEY_TYPE_DES3,
		AR_JPKCS11_KEY_TYPE_CAST,
		AR_JPKCS11_KEY_TYPE_CAST3,
		AR_JPKCS11_KEY_TYPE_CAST5,
		AR_JPKCS11_KEY_TYPE_CAST128,
		AR_JPKCS11_KEY_TYPE_RC5,
		AR_JPKCS11_KEY_TYPE_IDEA,
		AR_JPKCS11_KEY_TYPE_SKIPJACK,
		AR_JPKCS11_KEY_TYPE_BATON,
		AR_JPKCS11_KEY_TYPE_JUNIPER,
		AR_JPKCS11_KEY_TYPE_CDMF
	};

	/** The names of the class values as strings. */
	private static final String classNames[] = new String[] {
		"DATA",
		"CERTIFICATE",
		"PUBLIC_KEY",
		"PRIVATE_KEY",
		"SECRET_KEY"
	};

	/** The names of the keyType values as strings. */
	private static final String keyTypeNames[] = new String[] {
		"RSA",
		"DSA",
		"DH",
		"ECDSA",
		"KEA",
		"GENERIC_SECRET",
		"RC2",
		"RC4",
		"DES",
		"DES2",
		"DES3",
		"CAST",
		"CAST3",
		"CAST5",
		"CAST128",
		"RC5",
		"IDEA",
		"SKIPJACK",
		"BATON",
		"JUNIPER",
		"CDMF"
	};

	/** Used to convert to a hexadecimal value */
	private static final char hexChars[] = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};


	/**
	 * Creates an AR_JPKCS11Object object.
	 */
	protected AR_JPKCS11Object()
	{
	}


	/** Returns a string representation of the specified attribute. */
	public static String attrToString(int attrType, Object attrValue)
	{
		String s = null;

		// A null value returns "null" before any cast, so an unset attribute never reaches the
		// switch below.
		if( attrValue == null )
			return "null";

		switch( attrType )
		{
			case AR_JPKCS11_APPLICATION:
			case AR_JPKCS11_LABEL:
				s = (String)attrValue;
				break;
			case AR_JPKCS11_CERTIFICATE_TYPE:
				s = certToString( (Integer)attrValue );
				break;
			case AR_JPKCS11_CLASS:
				s = classToString( (Integer)attrValue );
				break;
			case AR_JPKCS11_EC_POINT:
			case AR_JPKCS11_ECDSA_PARAMS:
			case AR_JPKCS11_ID:
			case AR_JPKCS11_ISSUER:
			case AR_JPKCS11_SERIAL_NUMBER:
			case AR_JPKCS11_SUBJECT:
				// Byte-array attributes are held as boxed Byte[], as AR_JPKCS11ObjectAttribute
				// stores them. A primitive byte[] here throws ClassCastException.
				Byte value1[] = (Byte[])attrValue;
				byte realValue1[] = new byte[value1.length];
				for( int i = 0; i < realValue1.length; i++)
					realValue1[i] = value1[i].byteValue();
				s = bytesToString( realValue1 );
				break;
			case AR_JPKCS11_KEY_TYPE:
				s = keyTypeToString( (Integer)attrValue );
				break;
			case AR_JPKCS11_ALWAYS_SENSITIVE:
			case AR_JPKCS11_DECRYPT:
			case AR_JPKCS11_DERIVE:
			case AR_JPKCS11_ENCRYPT:
			case AR_JPKCS11_EXTRACTABLE:
			case AR_JPKCS11_LOCAL:
			case AR_JPKCS11_MODIFIABLE:
			case AR_JPKCS11_NEVER_EXTRACTABLE:
			case AR_JPKCS11_PRIVATE:
			case AR_JPKCS11_SENSITIVE:
			case AR_JPKCS11_SIGN:
			case AR_JPKCS11_SIGN_RECOVER:
			case AR_JPKCS11_TOKEN:
			case AR_JPKCS11_UNWRAP:
			case AR_JPKCS11_VERIFY:
			case AR_JPKCS11_VERIFY_RECOVER:
			case AR_JPKCS11_WRAP:
				// Each case casts to the single Java type expected for its attribute. A value of
				// any other type throws ClassCastException rather than returning text.
				s = ((Boolean)attrValue).toString();
				break;
			case AR_JPKCS11_START_DATE:
			case AR_JPKCS11_END_DATE:
				s = ((Date)attrValue).toString();
				break;
			case AR_JPKCS11_BASE:
			case AR_JPKCS11_COEFFICIENT:
			case AR_JPKCS11_EXPONENT_1:
			case AR_JPKCS11_EXPONENT_2:
			case AR_JPKCS11_MODULUS:
			case AR_JPKCS11_PRIVATE_EXPONENT:
			case AR_JPKCS11_PRIME_1:
			case AR_JPKCS11_PRIME_2:
			case AR_JPKCS11_PRIME:
			case AR_JPKCS11_PUBLIC_EXPONENT:
			case AR_JPKCS11_SUBPRIME:
				s = ((BigInteger)attrValue).toString();
				break;
			case AR_JPKCS11_MODULUS_BITS:
			case AR_JPKCS11_VALUE_BITS:
			case AR_JPKCS11_VALUE_LEN:
				s = ((Integer)attrValue).toString();
				break;
			case AR_JPKCS11_VALUE:
				// VALUE may hold either a BigInteger, set through setBigIntegerAttributeValue, or
				// a Byte[]. The runtime class of the value picks the branch.
				if( attrValue.getClass() == BigInteger.class )
				{
					s = ((BigInteger)attrValue).toString();
				}
				else
				{
					Byte value2[] = (Byte[])attrValue;
					byte realValue2[] = new byte[value2.length];
					for( int i = 0; i < realValue2.length; i++)
						realValue2[i] = value2[i].byteValue();
					s = bytesToString( realValue2 );
				}
				break;
			default:
				s = "INVALID ATTRIBUTE";
				break;
		}

		return s;
	}


	/**
	 * Returns a string that has the human readble value for that
	 * identifier.
	 */
	public static String attrTypeToString(int attrType)
	{
		// find the index
		for(int i=0; i<attrTypeList.length; i++)
			if (attrTypeList[i] == attrType)
				return attrTypeNames[i];

		// Unknown types come back as unpadded lowercase hex; for example, 0x1F0 gives "0x1f0".
		return "0x"+ Integer.toHexString(attrType);
	}

	/** Converts a byte array to a formatted string.  The format is similar
	 * to format used by the UNIX hexdump command.  */
	public static String bytesToString(byte value[])
	{
		if( value == null )
		return "null";

		StringBuffer buf = new StringBuffer(256);
		// c counts the bytes already on the current line and is reset once 16 have been written.
		for(int i=0, c=0; i<value.length; i++, c++)
		{
			// add a newline every so often
			if (c == 16)
			{
				// The newline takes the place of the separating space, so the first line starts
				// with a space and later lines do not. For example, {0x0A, 0xFF} gives " 0A FF",
				// and the 17th byte begins a new line.
				buf.append('\n');
				c = 0;
			}
			else // otherwise, add a space
				buf.append(' ');

			// add the two hex digits of the byte
			buf.append(hexChars[(value[i]>>4)&0x0F]);
			// Masking after the shift removes sign extension. Byte 0xFF is -1, and (-1>>4)&0x0F is
			// 15, so the byte prints as "FF".
			buf.append(hexChars[value[i]&0x0F]);
		}

		return buf.toString();
	}


	/** Returns a string representation of the certificate type. */
	public static String certToString(Integer value)
	{
		// value must not be null. Only type 0 gets a name; every other type prints as its decimal
		// number.
		if( value.equals( AR_JPKCS11_CERTIFICATE_TYPE_X509 ) )
			return "X_509";
		return value.toString();
	}


	/** The object class list.  Returns a string that has the
	 * human readble value for that identifier.
	 */
	public static String classToString(Integer value)
	{
		int val = value.intValue();
		// Values outside 0 to 4 print as hex instead of throwing.
		if( val >= 0  && val < classNames.length )
			return classNames[val];
		return "0x"+ Integer.toHexString( val );
	}


	/** Destroy the object. */
	public abstract void destroy() throws AR_JPKCS11Exception;


	/** Get the value of an attribute.  This method simply returns the
	 * value object for that attribute (or null if it isn't set).  You
	 * must know how the data in the value is represented (<i>E.g.</i> as
	 * an integer, byte array, boolean, etc). */
	public Object getAttributeValue(int attrType) throws AR_JPKCS11Exception
	{
		// A one-element array lets getAttributeValues fill in the value in place. The result is
		// read from the package field and is null if nothing was set.
		AR_JPKCS11ObjectAttribute attr[] = { new AR_JPKCS11ObjectAttribute( attrType ) };
		getAttributeValues(attr);
		return attr[0].value;
	}


	/** Gets multiple attribute values. */
	public abstract void getAttributeValues(AR_JPKCS11ObjectAttribute attrArray[])
	throws AR_JPKCS11Exception;


	/** Returns the session. */
	public abstract AR_JPKCS11Session getSession() throws AR_JPKCS11Exception;


	/** Returns the size of the PKCS11 object. */
	public abstract int getSize() throws AR_JPKCS11Exception;


	/** Returns a string representation of the key type. */
	public static String keyTypeToString(Integer value)
	{
		int v = value.intValue();
		for(int i=0; i < keyTypeList.length; i++)
		{
			if( keyTypeList[i].intValue() == v )
				return keyTypeNames[i];
		}

		return "0x"+ Integer.toHexString( v );
	}


	/** Set the value of an attribute. */
	public void setAttributeValue(AR_JPKCS11ObjectAttribute attrVal) throws AR_JPKCS11Exception
	{
		// A fresh attribute with the same type and value is passed, so the caller's attribute
		// object itself is never handed to setAttributeValues.
		AR_JPKCS11ObjectAttribute attr[] = { new AR_JPKCS11ObjectAttribute(attrVal.getType(), attrVal.getValue()) };
		setAttributeValues(attr);
	}


	/** Sets multiple attribute values. */
	public abstract void setAttributeValues(AR_JPKCS11ObjectAttribute attrArray[]) throws AR_JPKCS11Exception;


	/** Shows the attributes for the object. */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append( "object: " );
		// Every known type is queried separately, so one failing attribute does not stop the rest.
		for( int i = 0; i < attrTypeList.length; i++ )
		{
			String attrName = attrTypeToString( attrTypeList[i] );
			String attrValue = null;
			try
			{
				Object value = getAttributeValue( attrTypeList[i] );
				attrValue = attrToString( attrTypeList[i], value );
			}
			catch( AR_JPKCS11Exception e )
			{
				// A sensitive attribute is shown as "(ATTRIBUTE_SENSITIVE)". With any other code,
				// attrValue stays null and the attribute is left out of the listing.
				if( e.getCode() == AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_SENSITIVE )
					attrValue = "(ATTRIBUTE_SENSITIVE)";
			}

			// Each entry, including the last, is followed by " , " before the size is appended.
			if( attrValue != null )
				buf.append(attrName).append( " : " ).append(attrValue).append( " , " );
		}
	    try
	    {
            buf.append( "Object Size: ").append(getSize() ).append(".");
	    }
	    catch (AR_JPKCS11Exception e)
	    {
	       // If the size cannot be read, the attributes are listed without it.
	    }
		return buf.toString();
	}
}
