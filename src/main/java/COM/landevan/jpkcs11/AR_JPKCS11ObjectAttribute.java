package COM.landevan.jpkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 * Holds one attribute type and its value. Each typed accessor checks the Java class that
 * attrClasses gives for the type before reading or writing.
 */
public class AR_JPKCS11ObjectAttribute
{
	int type;
	/**
	 * Read directly by AR_JPKCS11Object.getAttributeValue. Byte arrays are kept here as Byte[],
	 * not byte[].
	 */
	Object value;

	/**
	 * Entries match attrTypeList by position, so a type added there needs an entry at the same
	 * index here. Byte marks the byte-array attributes.
	 */
	private static Class attrClasses[] = {
		Integer.class,		// CLASS
		Boolean.class,	// TOKEN
		Boolean.class,	// PRIVATE
		String.class,		// LABEL
		String.class,		// APPLICATION
		Byte.class,		// VALUE
		Integer.class, 		// CERTIFICATE_TYPE
		Byte.class,		// ISSUER
		Byte.class,		// SERIAL_NUMBER
		Integer.class,		// KEY_TYPE
		Byte.class,		// SUBJECT
		Byte.class,		// ID
		Boolean.class,	// SENSITIVE
		Boolean.class,	// ENCRYPT
		Boolean.class,	// DECRYPT
		Boolean.class,	// WRAP
		Boolean.class,	// UNWRAP
		Boolean.class,	// SIGN
		Boolean.class,	// SIGN_RECOVER
		Boolean.class,	// VERIFY
		Boolean.class, // VERIFY_RECOVER
		Boolean.class,	// DERIVE
		Date.class,			// START_DATE
		Date.class,			// END_DATE
		BigInteger.class,	// MODULUS
		Integer.class,		// MODULUS_BITS
		BigInteger.class,	// PUBLIC_EXPONENT
		BigInteger.class,	// PRIVATE_EXPONENT
		BigInteger.class,	// PRIME_1
		BigInteger.class,	// PRIME_2
		BigInteger.class,	// EXPONENT_1
		BigInteger.class,	// EXPONENT_2
		BigInteger.class,	// COEFFICIENT
		BigInteger.class,	// PRIME
		BigInteger.class,	// SUBPRIME
		BigInteger.class,	// BASE
		Integer.class,		// VALUE_BITS
		Integer.class,		// VALUE_LEN
		Boolean.class,	// EXTRACTABLE
		Boolean.class,	// LOCAL
		Boolean.class,	// NEVER_EXTRACTABLE
		Boolean.class,	// ALWAYS_SENSITIVE
		Boolean.class,	// MODIFIABLE
		Byte.class,		// ECDSA_PARAMS
		Byte.class,		// EC_POINT
	};


	/**
	 * Constructor.
	 */
	public AR_JPKCS11ObjectAttribute(int type)
	{
		this.type = type;
		value = null;
	}


	/**
	 * Constructor.
	 */
	public AR_JPKCS11ObjectAttribute(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}


	/** Returns the Class corresponding to the attribute.  Returns null if
	 * the attribute isn't found.
	 */
	public static Class attrTypeToClass(int type)
	{
		// find the index
		for(int i=0; i<AR_JPKCS11Object.attrTypeList.length; i++)
			if (AR_JPKCS11Object.attrTypeList[i] == type)
				return attrClasses[i];

		// An unlisted type gives null, which matches no class, so every typed accessor then throws
		// ATTRIBUTE_TYPE_INVALID.
		return null;
	}


	/** Gets the binary array as a BigInteger attribute value. */
	public BigInteger getBigIntegerAttributeValue() throws AR_JPKCS11Exception
	{
		// VALUE is listed as a byte array but may also hold a BigInteger. It is accepted here only
		// when the stored value is a BigInteger.
		if( attrTypeToClass( type ) != BigInteger.class )
		{
			// special case for VALUE
			if( type != AR_JPKCS11Object.AR_JPKCS11_VALUE )
				throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
			else
			if( value != null && value.getClass() !=BigInteger.class )
			    throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		}

		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );

		return (BigInteger)value;
	}


	/** Gets the boolean attribute value. */
	public boolean getBoolAttributeValue() throws AR_JPKCS11Exception
	{
		// A wrong type throws TYPE_INVALID before the value is looked at; an unset value VALUE_INVALID.
		if( attrTypeToClass( type ) != Boolean.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );
		return ((Boolean)value).booleanValue();
	}


	/** Gets the binary array attribute value. */
	public byte[] getByteArrayAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Byte.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );
		// VALUE may hold a BigInteger instead, which getBigIntegerAttributeValue reads.
		if( value.getClass() != Byte[].class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		// The value is copied into a new primitive array, so changes to the result do not reach
		// the stored value.
		byte realValue1[] = new byte[((Byte[])value).length];
		for( int i = 0; i < ((Byte[])value).length; i++ )
			realValue1[i] = ((Byte[])value)[i].byteValue();
		return realValue1;
	}


	/** Gets a date attribute value. */
	public Date getDateAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Date.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );
		return (Date)value;
	}


	/** Gets the integer attribute value. */
	public int getIntAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Integer.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );
		return ((Integer)value).intValue();
	}


	/** Gets the string attribute value. */
	public String getStringAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != String.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( value == null )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_VALUE_INVALID );
		return new String( (String)value );
	}


	/** Returns the attribute type. */
	public int getType() { return type; }


	/** Returns the attribute value. */
	public Object getValue() { return value; }


	/** Sets the attribute value. */
	public void setBigIntegerAttributeValue( byte newValue[] )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != BigInteger.class )
		{
			// special case for VALUE
			if( type != AR_JPKCS11Object.AR_JPKCS11_VALUE )
				throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		}

		if( newValue == null )
			value = null;
		else
			value = new BigInteger( newValue );
	}


	/** Sets the boolean attribute value. */
	public void setBoolAttributeValue( boolean newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Boolean.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		value = new Boolean( newValue );
	}


	/** Sets a byte attribute value. */
	public void setByteArrayAttributeValue( byte newValue[] )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Byte.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if ( newValue != null )
		{
			value = new Byte[ newValue.length ];
			for( int i = 0; i < newValue.length; i++ )
			    ((Byte[])value)[i] = new Byte( newValue[i] );
		}
		else
			value = null;
	}


	/** Sets a date attribute value. */
	public void setDateAttributeValue( Date newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Date.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( newValue == null )
			value = null;
		else
			value = new Date( newValue.getYear(), newValue.getMonth(),newValue.getDate() );
	}


	/** Sets a integer attribute value. */
	public void setIntAttributeValue( int newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != Integer.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
    	value = new Integer( newValue );
	}


	/** Sets a string attribute value. */
	public void setStringAttributeValue( String newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != String.class )
			throw new AR_JPKCS11Exception( AR_JPKCS11Exception.AR_JPKCS11_EXC_ATTRIBUTE_TYPE_INVALID );
		if( newValue == null )
			value = null;
		else
    		value = new String( newValue );
	}
}
