/*
 * Extends the base exception with arrays of error codes and attribute types; codes[0] picks the
 * message and getCode, so codes must be non-empty.
 */
package COM.landevan.jpkcs11;

public class AR_JPKCS11GetAttrException
    extends
        AR_JPKCS11Exception
{

    private int[]
        codes;

    private int[]
        attrTypes;

    public AR_JPKCS11GetAttrException( int[] codes, int[] attrTypes) {
        super(codes[ 0]);
        this.codes = codes;
        this.attrTypes = attrTypes;
        }

    public int[] getErrorCodes()
        {
        return codes;
        }

    public int[] getWrongAttrTypes()
        {
        return attrTypes;
        }

}
