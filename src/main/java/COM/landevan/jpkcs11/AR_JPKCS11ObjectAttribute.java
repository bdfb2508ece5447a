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
		new Integer(0).getClass(),		// CLASS
		new Boolean("true").getClass(),	// TOKEN
		new Boolean("true").getClass(),	// PRIVATE
		new String().getClass(),		// LABEL
		new String().getClass(),		// APPLICATION
		new Byte("0").getClass(),		// VALUE
		new Integer(0).getClass(), 		// CERTIFICATE_TYPE
		new Byte("0").getClass(),		// ISSUER
		new Byte("0").getClass(),		// SERIAL_NUMBER
		new Integer(0).getClass(),		// KEY_TYPE
		new Byte("0").getClass(),		// SUBJECT
		new Byte("0").getClass(),		// ID
		new Boolean("true").getClass(),	// SENSITIVE
		new Boolean("true").getClass(),	// ENCRYPT
		new Boolean("true").getClass(),	// DECRYPT
		new Boolean("true").getClass(),	// WRAP
		new Boolean("true").getClass(),	// UNWRAP
		new Boolean("true").getClass(),	// SIGN
		new Boolean("true").getClass(),	// SIGN_RECOVER
		new Boolean("true").getClass(),	// VERIFY
		new Boolean("true").getClass(), // VERIFY_RECOVER
		new Boolean("true").getClass(),	// DERIVE
		new Date().getClass(),			// START_DATE
		new Date().getClass(),			// END_DATE
		new BigInteger("0").getClass(),	// MODULUS
		new Integer(0).getClass(),		// MODULUS_BITS
		new BigInteger("0").getClass(),	// PUBLIC_EXPONENT
		new BigInteger("0").getClass(),	// PRIVATE_EXPONENT
		new BigInteger("0").getClass(),	// PRIME_1
		new BigInteger("0").getClass(),	// PRIME_2
		new BigInteger("0").getClass(),	// EXPONENT_1
		new BigInteger("0").getClass(),	// EXPONENT_2
		new BigInteger("0").getClass(),	// COEFFICIENT
		new BigInteger("0").getClass(),	// PRIME
		new BigInteger("0").getClass(),	// SUBPRIME
		new BigInteger("0").getClass(),	// BASE
		new Integer(0).getClass(),		// VALUE_BITS
		new Integer(0).getClass(),		// VALUE_LEN
		new Boolean("true").getClass(),	// EXTRACTABLE
		new Boolean("true").getClass(),	// LOCAL
		new Boolean("true").getClass(),	// NEVER_EXTRACTABLE
		new Boolean("true").getClass(),	// ALWAYS_SENSITIVE
		new Boolean("true").getClass(),	// MODIFIABLE
		new Byte("0").getClass(),		// ECDSA_PARAMS
		new Byte("0").getClass(),		// EC_POINT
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
		// code 18.
		return null;
	}


	/** Gets the binary array as a BigInteger attribute value. */
	public BigInteger getBigIntegerAttributeValue() throws AR_JPKCS11Exception
	{
		// VALUE is listed as a byte array but may also hold a BigInteger. It is accepted here only
		// when the stored value is a BigInteger.
		if( attrTypeToClass( type ) != (new BigInteger("0")).getClass() )
		{
			// special case for VALUE
			if( type != AR_JPKCS11Object.AR_JPKCS11_VALUE )
				throw new AR_JPKCS11Exception( 18 );
			else
			if( value != null && value.getClass() !=(new BigInteger("0")).getClass() )
			    throw new AR_JPKCS11Exception( 18 );
		}

		if( value == null )
			throw new AR_JPKCS11Exception( 19 );

		return (BigInteger)value;
	}


	/** Gets the boolean attribute value. */
	public boolean getBoolAttributeValue() throws AR_JPKCS11Exception
	{
		// A wrong type throws 18 before the value is looked at; an unset value throws 19.
		if( attrTypeToClass( type ) != (new Boolean("true")).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( value == null )
			throw new AR_JPKCS11Exception( 19 );
		return ((Boolean)value).booleanValue();
	}


	/** Gets the binary array attribute value. */
	public byte[] getByteArrayAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new Byte("0")).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( value == null )
			throw new AR_JPKCS11Exception( 19 );
		// VALUE may hold a BigInteger instead, which getBigIntegerAttributeValue reads.
		if( value.getClass() != (new Byte[0]).getClass() )
			throw new AR_JPKCS11Exception( 18 );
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
		if( attrTypeToClass( type ) != (new Date()).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( value == null )
			throw new AR_JPKCS11Exception( 19 );
		return (Date)value;
	}


	/** Gets the integer attribute value. */
	public int getIntAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new Integer(0)).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( value == null )
			throw new AR_JPKCS11Exception( 19 );
		return ((Integer)value).intValue();
	}


	/** Gets the string attribute value. */
	public String getStringAttributeValue() throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new String()).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( value == null )
			throw new AR_JPKCS11Exception( 19 );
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
		if( attrTypeToClass( type ) != (new BigInteger("0")).getClass() )
		{
			// special case for VALUE
			if( type != AR_JPKCS11Object.AR_JPKCS11_VALUE )
				throw new AR_JPKCS11Exception( 18 );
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
		if( attrTypeToClass( type ) != (new Boolean("true")).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		value = new Boolean( newValue );
	}


	/** Sets a byte attribute value. */
	public void setByteArrayAttributeValue( byte newValue[] )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new Byte("0")).getClass() )
			throw new AR_JPKCS11Exception( 18 );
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
		if( attrTypeToClass( type ) != (new Date()).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( newValue == null )
			value = null;
		else
			value = new Date( newValue.getYear(), newValue.getMonth(),newValue.getDate() );
	}


	/** Sets a integer attribute value. */
	public void setIntAttributeValue( int newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new Integer(0)).getClass() )
			throw new AR_JPKCS11Exception( 18 );
    	value = new Integer( newValue );
	}


	/** Sets a string attribute value. */
	public void setStringAttributeValue( String newValue )
	throws AR_JPKCS11Exception
	{
		if( attrTypeToClass( type ) != (new String()).getClass() )
			throw new AR_JPKCS11Exception( 18 );
		if( newValue == null )
			value = null;
		else
    		value = new String( newValue );
	}
}
