/*
 * Defines an abstract base for mechanism objects: a table of int mechanism codes with their
 * display names, plus per-instance state made of a code, a slot number, a raw parameter byte
 * array, an info object and a boolean flag. Subclasses must implement getInfo, while the base
 * class supplies the code, shallow cloning and name lookup. The two constructors fill different
 * parts of the state. The (type, slotID, params) form sets the flag true and leaves info null. The
 * (type, info) form sets the flag false and leaves the slot at 0 and the parameters null.
 * typeToString, used by getTypeAsString and toString, scans the parallel types and typenames
 * arrays and returns the name at the first matching index, or a fixed fallback string.
 */
package COM.landevan.jpkcs11;

import java.io.Serializable;

/**
 * Being Cloneable lets clone rely on Object.clone without throwing for this class and its
 * subclasses, and being Serializable means every instance field, including the info object and the
 * parameter bytes, is part of the serialized form.
 */
public abstract class AR_JPKCS11Mechanism implements Cloneable, Serializable
{
    /**
     * RSA codes occupy 0x0 to 0x6, with three more RSA variants defined near the end of the list
     * at 0x8, 0x9 and 0xd. A code of 0, which equals an int field's default, names RSA key-pair
     * generation rather than meaning "unset"; both constructors always assign type explicitly.
     */
    public static final int    AR_JPKCS11_MECH_RSA_PKCS_KEY_PAIR_GEN  = 0x00000000;
    public static final int    AR_JPKCS11_MECH_RSA_PKCS               = 0x00000001;
    public static final int    AR_JPKCS11_MECH_RSA_9796               = 0x00000002;
    public static final int    AR_JPKCS11_MECH_RSA_X_509              = 0x00000003;
    public static final int    AR_JPKCS11_MECH_MD2_RSA_PKCS           = 0x00000004;
    public static final int    AR_JPKCS11_MECH_MD5_RSA_PKCS           = 0x00000005;
    public static final int    AR_JPKCS11_MECH_SHA1_RSA_PKCS          = 0x00000006;
    /**
     * DSA codes sit at 0x10 to 0x12 and Diffie-Hellman codes at 0x20 and 0x21, each family with
     * its key-pair generator at the lowest value.
     */
    public static final int    AR_JPKCS11_MECH_DSA_KEY_PAIR_GEN       = 0x00000010;
    public static final int    AR_JPKCS11_MECH_DSA                    = 0x00000011;
    public static final int    AR_JPKCS11_MECH_DSA_SHA1               = 0x00000012;
    public static final int    AR_JPKCS11_MECH_DH_PKCS_KEY_PAIR_GEN   = 0x00000020;
    public static final int    AR_JPKCS11_MECH_DH_PKCS_DERIVE         = 0x00000021;
    /**
     * Symmetric cipher families here share one offset layout from a base value: base is key
     * generation, +1 ECB, +2 CBC, +3 MAC, +4 MAC_GENERAL, +5 CBC_PAD. For example, RC2 runs from
     * 0x100 to 0x105 and DES from 0x120 to 0x125.
     */
    public static final int    AR_JPKCS11_MECH_RC2_KEY_GEN            = 0x00000100;
    public static final int    AR_JPKCS11_MECH_RC2_ECB                = 0x00000101;
    public static final int    AR_JPKCS11_MECH_RC2_CBC                = 0x00000102;
    public static final int    AR_JPKCS11_MECH_RC2_MAC                = 0x00000103;
    public static final int    AR_JPKCS11_MECH_RC2_MAC_GENERAL        = 0x00000104;
    public static final int    AR_JPKCS11_MECH_RC2_CBC_PAD            = 0x00000105;
    /**
     * RC4 is a stream cipher, so its family has only a key generator (0x110) and the cipher itself
     * (0x111), not the six-member layout.
     */
    public static final int    AR_JPKCS11_MECH_RC4_KEY_GEN            = 0x00000110;
    public static final int    AR_JPKCS11_MECH_RC4                    = 0x00000111;
    public static final int    AR_JPKCS11_MECH_DES_KEY_GEN            = 0x00000120;
    public static final int    AR_JPKCS11_MECH_DES_ECB                = 0x00000121;
    public static final int    AR_JPKCS11_MECH_DES_CBC                = 0x00000122;
    public static final int    AR_JPKCS11_MECH_DES_MAC                = 0x00000123;
    public static final int    AR_JPKCS11_MECH_DES_MAC_GENERAL        = 0x00000124;
    public static final int    AR_JPKCS11_MECH_DES_CBC_PAD            = 0x00000125;
    /**
     * DES2 has only a key generator at 0x130. Its operations use the DES3 codes, which start one
     * higher at 0x131, so the DES3 family is shifted by one from the usual base-plus-offset
     * layout.
     */
    public static final int    AR_JPKCS11_MECH_DES2_KEY_GEN           = 0x00000130;
    public static final int    AR_JPKCS11_MECH_DES3_KEY_GEN           = 0x00000131;
    public static final int    AR_JPKCS11_MECH_DES3_ECB               = 0x00000132;
    public static final int    AR_JPKCS11_MECH_DES3_CBC               = 0x00000133;
    public static final int    AR_JPKCS11_MECH_DES3_MAC               = 0x00000134;
    public static final int    AR_JPKCS11_MECH_DES3_MAC_GENERAL       = 0x00000135;
    public static final int    AR_JPKCS11_MECH_DES3_CBC_PAD           = 0x00000136;
    public static final int    AR_JPKCS11_MECH_CDMF_KEY_GEN           = 0x00000140;
    public static final int    AR_JPKCS11_MECH_CDMF_ECB               = 0x00000141;
    public static final int    AR_JPKCS11_MECH_CDMF_CBC               = 0x00000142;
    public static final int    AR_JPKCS11_MECH_CDMF_MAC               = 0x00000143;
    public static final int    AR_JPKCS11_MECH_CDMF_MAC_GENERAL       = 0x00000144;
    public static final int    AR_JPKCS11_MECH_CDMF_CBC_PAD           = 0x00000145;
    /**
     * Digest families use base for the plain hash, +1 for HMAC and +2 for the general-length HMAC.
     * MD2 is at 0x200, MD5 at 0x210 and SHA_1 at 0x220; RIPEMD160 follows the same layout at 0x240
     * but is declared further down.
     */
    public static final int    AR_JPKCS11_MECH_MD2                    = 0x00000200;
    public static final int    AR_JPKCS11_MECH_MD2_HMAC               = 0x00000201;
    public static final int    AR_JPKCS11_MECH_MD2_HMAC_GENERAL       = 0x00000202;
    public static final int    AR_JPKCS11_MECH_MD5                    = 0x00000210;
    public static final int    AR_JPKCS11_MECH_MD5_HMAC               = 0x00000211;
    public static final int    AR_JPKCS11_MECH_MD5_HMAC_GENERAL       = 0x00000212;
    public static final int    AR_JPKCS11_MECH_SHA_1                  = 0x00000220;
    public static final int    AR_JPKCS11_MECH_SHA_1_HMAC             = 0x00000221;
    public static final int    AR_JPKCS11_MECH_SHA_1_HMAC_GENERAL     = 0x00000222;
    /**
     * CAST and CAST3 follow the six-member cipher layout at 0x300 and 0x310.
     */
    public static final int    AR_JPKCS11_MECH_CAST_KEY_GEN           = 0x00000300;
    public static final int    AR_JPKCS11_MECH_CAST_ECB               = 0x00000301;
    public static final int    AR_JPKCS11_MECH_CAST_CBC               = 0x00000302;
    public static final int    AR_JPKCS11_MECH_CAST_MAC               = 0x00000303;
    public static final int    AR_JPKCS11_MECH_CAST_MAC_GENERAL       = 0x00000304;
    public static final int    AR_JPKCS11_MECH_CAST_CBC_PAD           = 0x00000305;
    public static final int    AR_JPKCS11_MECH_CAST3_KEY_GEN          = 0x00000310;
    public static final int    AR_JPKCS11_MECH_CAST3_ECB              = 0x00000311;
    public static final int    AR_JPKCS11_MECH_CAST3_CBC              = 0x00000312;
    public static final int    AR_JPKCS11_MECH_CAST3_MAC              = 0x00000313;
    public static final int    AR_JPKCS11_MECH_CAST3_MAC_GENERAL      = 0x00000314;
    public static final int    AR_JPKCS11_MECH_CAST3_CBC_PAD          = 0x00000315;
    /**
     * Each CAST5 constant and its CAST128 twin hold the same value, so code that switches on these
     * ints cannot tell them apart, and typeToString always reports the CAST5 name because it
     * appears first in the types array.
     */
    public static final int    AR_JPKCS11_MECH_CAST5_KEY_GEN          = 0x00000320;
    public static final int    AR_JPKCS11_MECH_CAST128_KEY_GEN        = 0x00000320;
    public static final int    AR_JPKCS11_MECH_CAST5_ECB              = 0x00000321;
    public static final int    AR_JPKCS11_MECH_CAST128_ECB            = 0x00000321;
    public static final int    AR_JPKCS11_MECH_CAST5_CBC              = 0x00000322;
    public static final int    AR_JPKCS11_MECH_CAST128_CBC            = 0x00000322;
    public static final int    AR_JPKCS11_MECH_CAST5_MAC              = 0x00000323;
    public static final int    AR_JPKCS11_MECH_CAST128_MAC            = 0x00000323;
    public static final int    AR_JPKCS11_MECH_CAST5_MAC_GENERAL      = 0x00000324;
    public static final int    AR_JPKCS11_MECH_CAST128_MAC_GENERAL    = 0x00000324;
    public static final int    AR_JPKCS11_MECH_CAST5_CBC_PAD          = 0x00000325;
    public static final int    AR_JPKCS11_MECH_CAST128_CBC_PAD        = 0x00000325;
    /**
     * RC5 (0x330) and IDEA (0x340) follow the same six-member cipher layout as RC2 and DES.
     */
    public static final int    AR_JPKCS11_MECH_RC5_KEY_GEN            = 0x00000330;
    public static final int    AR_JPKCS11_MECH_RC5_ECB                = 0x00000331;
    public static final int    AR_JPKCS11_MECH_RC5_CBC                = 0x00000332;
    public static final int    AR_JPKCS11_MECH_RC5_MAC                = 0x00000333;
    public static final int    AR_JPKCS11_MECH_RC5_MAC_GENERAL        = 0x00000334;
    public static final int    AR_JPKCS11_MECH_RC5_CBC_PAD            = 0x00000335;
    public static final int    AR_JPKCS11_MECH_IDEA_KEY_GEN           = 0x00000340;
    public static final int    AR_JPKCS11_MECH_IDEA_ECB               = 0x00000341;
    public static final int    AR_JPKCS11_MECH_IDEA_CBC               = 0x00000342;
    public static final int    AR_JPKCS11_MECH_IDEA_MAC               = 0x00000343;
    public static final int    AR_JPKCS11_MECH_IDEA_MAC_GENERAL       = 0x00000344;
    public static final int    AR_JPKCS11_MECH_IDEA_CBC_PAD           = 0x00000345;
    /**
     * Generic secret key generation and the key-derivation codes that combine a base key with data
     * or another key. Each is a single standalone code rather than a family.
     */
    public static final int    AR_JPKCS11_MECH_GENERIC_SECRET_KEY_GEN = 0x00000350;
    public static final int    AR_JPKCS11_MECH_CONCATENATE_BASE_AND_KEY = 0x00000360;
    public static final int    AR_JPKCS11_MECH_CONCATENATE_BASE_AND_DATA = 0x00000362;
    public static final int    AR_JPKCS11_MECH_CONCATENATE_DATA_AND_BASE = 0x00000363;
    public static final int    AR_JPKCS11_MECH_XOR_BASE_AND_DATA      = 0x00000364;
    public static final int    AR_JPKCS11_MECH_EXTRACT_KEY_FROM_KEY   = 0x00000365;
    /**
     * SSL3 codes: 0x370 to 0x372 cover pre-master generation and key derivation, and 0x380 and
     * 0x381 cover the MD5 and SHA1 MACs.
     */
    public static final int    AR_JPKCS11_MECH_SSL3_PRE_MASTER_KEY_GEN = 0x00000370;
    public static final int    AR_JPKCS11_MECH_SSL3_MASTER_KEY_DERIVE = 0x00000371;
    public static final int    AR_JPKCS11_MECH_SSL3_KEY_AND_MAC_DERIVE = 0x00000372;
    public static final int    AR_JPKCS11_MECH_SSL3_MD5_MAC           = 0x00000380;
    public static final int    AR_JPKCS11_MECH_SSL3_SHA1_MAC          = 0x00000381;
    /**
     * Digest-based key derivation codes, one per hash at 0x390 to 0x392.
     */
    public static final int    AR_JPKCS11_MECH_MD5_KEY_DERIVATION     = 0x00000390;
    public static final int    AR_JPKCS11_MECH_MD2_KEY_DERIVATION     = 0x00000391;
    public static final int    AR_JPKCS11_MECH_SHA1_KEY_DERIVATION    = 0x00000392;
    /**
     * Password-based encryption codes run from 0x3A0 to 0x3AB. Two pairs are aliases:
     * PBE_MD5_CAST5_CBC and PBE_MD5_CAST128_CBC are both 0x3A4, and the two PBE_SHA1 CAST entries
     * are both 0x3A5. For each pair, typeToString returns the CAST5 name.
     */
    public static final int    AR_JPKCS11_MECH_PBE_MD2_DES_CBC        = 0x000003A0;
    public static final int    AR_JPKCS11_MECH_PBE_MD5_DES_CBC        = 0x000003A1;
    public static final int    AR_JPKCS11_MECH_PBE_MD5_CAST_CBC       = 0x000003A2;
    public static final int    AR_JPKCS11_MECH_PBE_MD5_CAST3_CBC      = 0x000003A3;
    public static final int    AR_JPKCS11_MECH_PBE_MD5_CAST5_CBC      = 0x000003A4;
    public static final int    AR_JPKCS11_MECH_PBE_MD5_CAST128_CBC    = 0x000003A4;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_CAST5_CBC     = 0x000003A5;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_CAST128_CBC   = 0x000003A5;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_RC4_128       = 0x000003A6;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_RC4_40        = 0x000003A7;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_DES3_EDE_CBC  = 0x000003A8;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_DES2_EDE_CBC  = 0x000003A9;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_RC2_128_CBC   = 0x000003AA;
    public static final int    AR_JPKCS11_MECH_PBE_SHA1_RC2_40_CBC    = 0x000003AB;
    public static final int    AR_JPKCS11_MECH_PBA_SHA1_WITH_SHA1_HMAC = 0x000003C0;
    /**
     * Key-wrapping codes at 0x400 and 0x401.
     */
    public static final int    AR_JPKCS11_MECH_KEY_WRAP_LYNKS         = 0x00000400;
    public static final int    AR_JPKCS11_MECH_KEY_WRAP_SET_OAEP      = 0x00000401;
    /**
     * SKIPJACK codes run contiguously from 0x1000 to 0x100a, covering the key generator, the block
     * modes and the wrap operations.
     */
    public static final int    AR_JPKCS11_MECH_SKIPJACK_KEY_GEN       = 0x00001000;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_ECB64         = 0x00001001;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_CBC64         = 0x00001002;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_OFB64         = 0x00001003;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_CFB64         = 0x00001004;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_CFB32         = 0x00001005;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_CFB16         = 0x00001006;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_CFB8          = 0x00001007;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_WRAP          = 0x00001008;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_PRIVATE_WRAP  = 0x00001009;
    public static final int    AR_JPKCS11_MECH_SKIPJACK_RELAYX        = 0x0000100a;
    /**
     * KEA, FORTEZZA timestamp, BATON, ECDSA, JUNIPER and FASTHASH codes occupy distinct ranges
     * from 0x1010 to 0x1070. Each family except the single-code ones has its generator at the
     * lowest value.
     */
    public static final int    AR_JPKCS11_MECH_KEA_KEY_PAIR_GEN       = 0x00001010;
    public static final int    AR_JPKCS11_MECH_KEA_KEY_DERIVE         = 0x00001011;
    public static final int    AR_JPKCS11_MECH_FORTEZZA_TIMESTAMP     = 0x00001020;
    public static final int    AR_JPKCS11_MECH_BATON_KEY_GEN          = 0x00001030;
    public static final int    AR_JPKCS11_MECH_BATON_ECB128           = 0x00001031;
    public static final int    AR_JPKCS11_MECH_BATON_ECB96            = 0x00001032;
    public static final int    AR_JPKCS11_MECH_BATON_CBC128           = 0x00001033;
    public static final int    AR_JPKCS11_MECH_BATON_COUNTER          = 0x00001034;
    public static final int    AR_JPKCS11_MECH_BATON_SHUFFLE          = 0x00001035;
    public static final int    AR_JPKCS11_MECH_BATON_WRAP             = 0x00001036;
    public static final int    AR_JPKCS11_MECH_ECDSA_KEY_PAIR_GEN     = 0x00001040;
    public static final int    AR_JPKCS11_MECH_ECDSA                  = 0x00001041;
    public static final int    AR_JPKCS11_MECH_ECDSA_SHA1             = 0x00001042;
    public static final int    AR_JPKCS11_MECH_JUNIPER_KEY_GEN        = 0x00001060;
    public static final int    AR_JPKCS11_MECH_JUNIPER_ECB128         = 0x00001061;
    public static final int    AR_JPKCS11_MECH_JUNIPER_CBC128         = 0x00001062;
    public static final int    AR_JPKCS11_MECH_JUNIPER_COUNTER        = 0x00001063;
    public static final int    AR_JPKCS11_MECH_JUNIPER_SHUFFLE        = 0x00001064;
    public static final int    AR_JPKCS11_MECH_JUNIPER_WRAP           = 0x00001065;
    public static final int    AR_JPKCS11_MECH_FASTHASH               = 0x00001070;
    /**
     * 0x80000000 sets the sign bit of a Java int, so this constant is Integer.MIN_VALUE
     * (negative). Equality lookups in typeToString still match it, but any ordering or range check
     * on codes would put it below every other value.
     */
    public static final int    AR_JPKCS11_MECH_VENDOR_DEFINED         = 0x80000000;
    /**
     * AES uses the six-member cipher layout at 0x1080 to 0x1085 and is declared after
     * VENDOR_DEFINED, so neither the declarations nor the types array are in ascending numeric
     * order.
     */
    public static final int    AR_JPKCS11_MECH_AES_KEY_GEN            = 0x00001080;
    public static final int    AR_JPKCS11_MECH_AES_ECB                = 0x00001081;
    public static final int    AR_JPKCS11_MECH_AES_CBC                = 0x00001082;
    public static final int    AR_JPKCS11_MECH_AES_MAC                = 0x00001083;
    public static final int    AR_JPKCS11_MECH_AES_MAC_GENERAL        = 0x00001084;
    public static final int    AR_JPKCS11_MECH_AES_CBC_PAD            = 0x00001085;
    public static final int    AR_JPKCS11_MECH_RIPEMD160              = 0x00000240;
    public static final int    AR_JPKCS11_MECH_RIPEMD160_HMAC         = 0x00000241;
    public static final int    AR_JPKCS11_MECH_RIPEMD160_HMAC_GENERAL = 0x00000242;
    /**
     * These RSA codes (0x9, 0xd, 0x8) are numerically among the smallest but come last in the
     * types array. Lookup still finds them because typeToString scans every entry rather than
     * relying on order.
     */
    public static final int    AR_JPKCS11_MECH_RSA_PKCS_OAEP          = 0x00000009;
    public static final int    AR_JPKCS11_MECH_RSA_PKCS_PSS           = 0x0000000d;
    public static final int    AR_JPKCS11_MECH_RIPEMD160_RSA_PKCS     = 0x00000008;
    /**
     * GENERAL is the only constant left out of the types array, so
     * typeToString(AR_JPKCS11_MECH_GENERAL) falls through to the fallback name instead of
     * returning a specific one.
     */
    public static final int    AR_JPKCS11_MECH_GENERAL                = 0x0fab0000;
    /**
     * Lookup table for typeToString, kept in parallel with typenames: the name for types[i] is
     * typenames[i]. Adding, removing or reordering an entry here without the same change in
     * typenames shifts every later name onto the wrong code. Duplicate values (the CAST5/CAST128
     * aliases) are allowed, and the earlier index always wins.
     */
    private static final int[] types                                  = new int[] {
                                                                              AR_JPKCS11_MECH_RSA_PKCS_KEY_PAIR_GEN, AR_JPKCS11_MECH_RSA_PKCS, AR_JPKCS11_MECH_RSA_9796,
                                                                              AR_JPKCS11_MECH_RSA_X_509, AR_JPKCS11_MECH_MD2_RSA_PKCS, AR_JPKCS11_MECH_MD5_RSA_PKCS,
                                                                              AR_JPKCS11_MECH_SHA1_RSA_PKCS, AR_JPKCS11_MECH_DSA_KEY_PAIR_GEN, AR_JPKCS11_MECH_DSA,
                                                                              AR_JPKCS11_MECH_DSA_SHA1, AR_JPKCS11_MECH_DH_PKCS_KEY_PAIR_GEN, AR_JPKCS11_MECH_DH_PKCS_DERIVE,
                                                                              AR_JPKCS11_MECH_RC2_KEY_GEN, AR_JPKCS11_MECH_RC2_ECB, AR_JPKCS11_MECH_RC2_CBC,
                                                                              AR_JPKCS11_MECH_RC2_MAC, AR_JPKCS11_MECH_RC2_MAC_GENERAL, AR_JPKCS11_MECH_RC2_CBC_PAD,
                                                                              AR_JPKCS11_MECH_RC4_KEY_GEN, AR_JPKCS11_MECH_RC4, AR_JPKCS11_MECH_DES_KEY_GEN,
                                                                              AR_JPKCS11_MECH_DES_ECB, AR_JPKCS11_MECH_DES_CBC, AR_JPKCS11_MECH_DES_MAC,
                                                                              AR_JPKCS11_MECH_DES_MAC_GENERAL, AR_JPKCS11_MECH_DES_CBC_PAD, AR_JPKCS11_MECH_DES2_KEY_GEN,
                                                                              AR_JPKCS11_MECH_DES3_KEY_GEN, AR_JPKCS11_MECH_DES3_ECB, AR_JPKCS11_MECH_DES3_CBC,
                                                                              AR_JPKCS11_MECH_DES3_MAC, AR_JPKCS11_MECH_DES3_MAC_GENERAL, AR_JPKCS11_MECH_DES3_CBC_PAD,
                                                                              AR_JPKCS11_MECH_CDMF_KEY_GEN, AR_JPKCS11_MECH_CDMF_ECB, AR_JPKCS11_MECH_CDMF_CBC,
                                                                              AR_JPKCS11_MECH_CDMF_MAC, AR_JPKCS11_MECH_CDMF_MAC_GENERAL, AR_JPKCS11_MECH_CDMF_CBC_PAD,
                                                                              AR_JPKCS11_MECH_MD2, AR_JPKCS11_MECH_MD2_HMAC, AR_JPKCS11_MECH_MD2_HMAC_GENERAL,
                                                                              AR_JPKCS11_MECH_MD5, AR_JPKCS11_MECH_MD5_HMAC, AR_JPKCS11_MECH_MD5_HMAC_GENERAL,
                                                                              AR_JPKCS11_MECH_SHA_1, AR_JPKCS11_MECH_SHA_1_HMAC, AR_JPKCS11_MECH_SHA_1_HMAC_GENERAL,
                                                                              AR_JPKCS11_MECH_CAST_KEY_GEN, AR_JPKCS11_MECH_CAST_ECB, AR_JPKCS11_MECH_CAST_CBC,
                                                                              AR_JPKCS11_MECH_CAST_MAC, AR_JPKCS11_MECH_CAST_MAC_GENERAL, AR_JPKCS11_MECH_CAST_CBC_PAD,
                                                                              AR_JPKCS11_MECH_CAST3_KEY_GEN, AR_JPKCS11_MECH_CAST3_ECB, AR_JPKCS11_MECH_CAST3_CBC,
                                                                              AR_JPKCS11_MECH_CAST3_MAC, AR_JPKCS11_MECH_CAST3_MAC_GENERAL, AR_JPKCS11_MECH_CAST3_CBC_PAD,
                                                                              AR_JPKCS11_MECH_CAST5_KEY_GEN, AR_JPKCS11_MECH_CAST128_KEY_GEN, AR_JPKCS11_MECH_CAST5_ECB,
                                                                              AR_JPKCS11_MECH_CAST128_ECB, AR_JPKCS11_MECH_CAST5_CBC, AR_JPKCS11_MECH_CAST128_CBC,
                                                                              AR_JPKCS11_MECH_CAST5_MAC, AR_JPKCS11_MECH_CAST128_MAC, AR_JPKCS11_MECH_CAST5_MAC_GENERAL,
                                                                              AR_JPKCS11_MECH_CAST128_MAC_GENERAL, AR_JPKCS11_MECH_CAST5_CBC_PAD, AR_JPKCS11_MECH_CAST128_CBC_PAD,
                                                                              AR_JPKCS11_MECH_RC5_KEY_GEN, AR_JPKCS11_MECH_RC5_ECB, AR_JPKCS11_MECH_RC5_CBC,
                                                                              AR_JPKCS11_MECH_RC5_MAC, AR_JPKCS11_MECH_RC5_MAC_GENERAL, AR_JPKCS11_MECH_RC5_CBC_PAD,
                                                                              AR_JPKCS11_MECH_IDEA_KEY_GEN, AR_JPKCS11_MECH_IDEA_ECB, AR_JPKCS11_MECH_IDEA_CBC,
                                                                              AR_JPKCS11_MECH_IDEA_MAC, AR_JPKCS11_MECH_IDEA_MAC_GENERAL, AR_JPKCS11_MECH_IDEA_CBC_PAD,
                                                                              AR_JPKCS11_MECH_GENERIC_SECRET_KEY_GEN, AR_JPKCS11_MECH_CONCATENATE_BASE_AND_KEY, AR_JPKCS11_MECH_CONCATENATE_BASE_AND_DATA,
                                                                              AR_JPKCS11_MECH_CONCATENATE_DATA_AND_BASE, AR_JPKCS11_MECH_XOR_BASE_AND_DATA, AR_JPKCS11_MECH_EXTRACT_KEY_FROM_KEY,
                                                                              AR_JPKCS11_MECH_SSL3_PRE_MASTER_KEY_GEN, AR_JPKCS11_MECH_SSL3_MASTER_KEY_DERIVE, AR_JPKCS11_MECH_SSL3_KEY_AND_MAC_DERIVE,
                                                                              AR_JPKCS11_MECH_SSL3_MD5_MAC, AR_JPKCS11_MECH_SSL3_SHA1_MAC, AR_JPKCS11_MECH_MD5_KEY_DERIVATION,
                                                                              AR_JPKCS11_MECH_MD2_KEY_DERIVATION, AR_JPKCS11_MECH_SHA1_KEY_DERIVATION, AR_JPKCS11_MECH_PBE_MD2_DES_CBC,
                                                                              AR_JPKCS11_MECH_PBE_MD5_DES_CBC, AR_JPKCS11_MECH_PBE_MD5_CAST_CBC, AR_JPKCS11_MECH_PBE_MD5_CAST3_CBC,
                                                                              AR_JPKCS11_MECH_PBE_MD5_CAST5_CBC, AR_JPKCS11_MECH_PBE_MD5_CAST128_CBC, AR_JPKCS11_MECH_PBE_SHA1_CAST5_CBC,
                                                                              AR_JPKCS11_MECH_PBE_SHA1_CAST128_CBC, AR_JPKCS11_MECH_PBE_SHA1_RC4_128, AR_JPKCS11_MECH_PBE_SHA1_RC4_40,
                                                                              AR_JPKCS11_MECH_PBE_SHA1_DES3_EDE_CBC, AR_JPKCS11_MECH_PBE_SHA1_DES2_EDE_CBC, AR_JPKCS11_MECH_PBE_SHA1_RC2_128_CBC,
                                                                              AR_JPKCS11_MECH_PBE_SHA1_RC2_40_CBC, AR_JPKCS11_MECH_PBA_SHA1_WITH_SHA1_HMAC, AR_JPKCS11_MECH_KEY_WRAP_LYNKS,
                                                                              AR_JPKCS11_MECH_KEY_WRAP_SET_OAEP, AR_JPKCS11_MECH_SKIPJACK_KEY_GEN, AR_JPKCS11_MECH_SKIPJACK_ECB64,
                                                                              AR_JPKCS11_MECH_SKIPJACK_CBC64, AR_JPKCS11_MECH_SKIPJACK_OFB64, AR_JPKCS11_MECH_SKIPJACK_CFB64,
                                                                              AR_JPKCS11_MECH_SKIPJACK_CFB32, AR_JPKCS11_MECH_SKIPJACK_CFB16, AR_JPKCS11_MECH_SKIPJACK_CFB8,
                                                                              AR_JPKCS11_MECH_SKIPJACK_WRAP, AR_JPKCS11_MECH_SKIPJACK_PRIVATE_WRAP, AR_JPKCS11_MECH_SKIPJACK_RELAYX,
                                                                              AR_JPKCS11_MECH_KEA_KEY_PAIR_GEN, AR_JPKCS11_MECH_KEA_KEY_DERIVE, AR_JPKCS11_MECH_FORTEZZA_TIMESTAMP,
                                                                              AR_JPKCS11_MECH_BATON_KEY_GEN, AR_JPKCS11_MECH_BATON_ECB128, AR_JPKCS11_MECH_BATON_ECB96,
                                                                              AR_JPKCS11_MECH_BATON_CBC128, AR_JPKCS11_MECH_BATON_COUNTER, AR_JPKCS11_MECH_BATON_SHUFFLE,
                                                                              AR_JPKCS11_MECH_BATON_WRAP, AR_JPKCS11_MECH_ECDSA_KEY_PAIR_GEN, AR_JPKCS11_MECH_ECDSA,
                                                                              AR_JPKCS11_MECH_ECDSA_SHA1, AR_JPKCS11_MECH_JUNIPER_KEY_GEN, AR_JPKCS11_MECH_JUNIPER_ECB128,
                                                                              AR_JPKCS11_MECH_JUNIPER_CBC128, AR_JPKCS11_MECH_JUNIPER_COUNTER, AR_JPKCS11_MECH_JUNIPER_SHUFFLE,
                                                                              AR_JPKCS11_MECH_JUNIPER_WRAP, AR_JPKCS11_MECH_FASTHASH, AR_JPKCS11_MECH_VENDOR_DEFINED,
                                                                              AR_JPKCS11_MECH_AES_KEY_GEN, AR_JPKCS11_MECH_AES_ECB, AR_JPKCS11_MECH_AES_CBC,
                                                                              AR_JPKCS11_MECH_AES_MAC, AR_JPKCS11_MECH_AES_MAC_GENERAL, AR_JPKCS11_MECH_AES_CBC_PAD,
                                                                              AR_JPKCS11_MECH_RIPEMD160, AR_JPKCS11_MECH_RIPEMD160_HMAC, AR_JPKCS11_MECH_RIPEMD160_HMAC_GENERAL,
                                                                              AR_JPKCS11_MECH_RSA_PKCS_OAEP, AR_JPKCS11_MECH_RSA_PKCS_PSS, AR_JPKCS11_MECH_RIPEMD160_RSA_PKCS
                                                                              };
    /**
     * Each name is the constant's identifier with the AR_JPKCS11_MECH_ prefix replaced by
     * AR_JPKCS11Mechanism_. Entries must stay in exactly the order of types. typeToString reads
     * typenames[index] for an index taken from types, so a shorter array here would throw
     * ArrayIndexOutOfBoundsException for the codes at the end.
     */
    private static final String[] typenames                           = new String[] {
                                                                              "AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN", "AR_JPKCS11Mechanism_RSA_PKCS",
                                                                              "AR_JPKCS11Mechanism_RSA_9796", "AR_JPKCS11Mechanism_RSA_X_509", "AR_JPKCS11Mechanism_MD2_RSA_PKCS",
                                                                              "AR_JPKCS11Mechanism_MD5_RSA_PKCS", "AR_JPKCS11Mechanism_SHA1_RSA_PKCS", "AR_JPKCS11Mechanism_DSA_KEY_PAIR_GEN",
                                                                              "AR_JPKCS11Mechanism_DSA", "AR_JPKCS11Mechanism_DSA_SHA1", "AR_JPKCS11Mechanism_DH_PKCS_KEY_PAIR_GEN",
                                                                              "AR_JPKCS11Mechanism_DH_PKCS_DERIVE", "AR_JPKCS11Mechanism_RC2_KEY_GEN", "AR_JPKCS11Mechanism_RC2_ECB",
                                                                              "AR_JPKCS11Mechanism_RC2_CBC", "AR_JPKCS11Mechanism_RC2_MAC", "AR_JPKCS11Mechanism_RC2_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_RC2_CBC_PAD", "AR_JPKCS11Mechanism_RC4_KEY_GEN", "AR_JPKCS11Mechanism_RC4",
                                                                              "AR_JPKCS11Mechanism_DES_KEY_GEN", "AR_JPKCS11Mechanism_DES_ECB", "AR_JPKCS11Mechanism_DES_CBC",
                                                                              "AR_JPKCS11Mechanism_DES_MAC", "AR_JPKCS11Mechanism_DES_MAC_GENERAL", "AR_JPKCS11Mechanism_DES_CBC_PAD",
                                                                              "AR_JPKCS11Mechanism_DES2_KEY_GEN", "AR_JPKCS11Mechanism_DES3_KEY_GEN", "AR_JPKCS11Mechanism_DES3_ECB",
                                                                              "AR_JPKCS11Mechanism_DES3_CBC", "AR_JPKCS11Mechanism_DES3_MAC", "AR_JPKCS11Mechanism_DES3_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_DES3_CBC_PAD", "AR_JPKCS11Mechanism_CDMF_KEY_GEN", "AR_JPKCS11Mechanism_CDMF_ECB",
                                                                              "AR_JPKCS11Mechanism_CDMF_CBC", "AR_JPKCS11Mechanism_CDMF_MAC", "AR_JPKCS11Mechanism_CDMF_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_CDMF_CBC_PAD", "AR_JPKCS11Mechanism_MD2", "AR_JPKCS11Mechanism_MD2_HMAC",
                                                                              "AR_JPKCS11Mechanism_MD2_HMAC_GENERAL", "AR_JPKCS11Mechanism_MD5", "AR_JPKCS11Mechanism_MD5_HMAC",
                                                                              "AR_JPKCS11Mechanism_MD5_HMAC_GENERAL", "AR_JPKCS11Mechanism_SHA_1", "AR_JPKCS11Mechanism_SHA_1_HMAC",
                                                                              "AR_JPKCS11Mechanism_SHA_1_HMAC_GENERAL", "AR_JPKCS11Mechanism_CAST_KEY_GEN", "AR_JPKCS11Mechanism_CAST_ECB",
                                                                              "AR_JPKCS11Mechanism_CAST_CBC", "AR_JPKCS11Mechanism_CAST_MAC", "AR_JPKCS11Mechanism_CAST_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_CAST_CBC_PAD", "AR_JPKCS11Mechanism_CAST3_KEY_GEN", "AR_JPKCS11Mechanism_CAST3_ECB",
                                                                              "AR_JPKCS11Mechanism_CAST3_CBC", "AR_JPKCS11Mechanism_CAST3_MAC", "AR_JPKCS11Mechanism_CAST3_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_CAST3_CBC_PAD", "AR_JPKCS11Mechanism_CAST5_KEY_GEN", "AR_JPKCS11Mechanism_CAST128_KEY_GEN",
                                                                              "AR_JPKCS11Mechanism_CAST5_ECB", "AR_JPKCS11Mechanism_CAST128_ECB", "AR_JPKCS11Mechanism_CAST5_CBC",
                                                                              "AR_JPKCS11Mechanism_CAST128_CBC", "AR_JPKCS11Mechanism_CAST5_MAC", "AR_JPKCS11Mechanism_CAST128_MAC",
                                                                              "AR_JPKCS11Mechanism_CAST5_MAC_GENERAL", "AR_JPKCS11Mechanism_CAST128_MAC_GENERAL", "AR_JPKCS11Mechanism_CAST5_CBC_PAD",
                                                                              "AR_JPKCS11Mechanism_CAST128_CBC_PAD", "AR_JPKCS11Mechanism_RC5_KEY_GEN", "AR_JPKCS11Mechanism_RC5_ECB",
                                                                              "AR_JPKCS11Mechanism_RC5_CBC", "AR_JPKCS11Mechanism_RC5_MAC", "AR_JPKCS11Mechanism_RC5_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_RC5_CBC_PAD", "AR_JPKCS11Mechanism_IDEA_KEY_GEN", "AR_JPKCS11Mechanism_IDEA_ECB",
                                                                              "AR_JPKCS11Mechanism_IDEA_CBC", "AR_JPKCS11Mechanism_IDEA_MAC", "AR_JPKCS11Mechanism_IDEA_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_IDEA_CBC_PAD", "AR_JPKCS11Mechanism_GENERIC_SECRET_KEY_GEN", "AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_KEY",
                                                                              "AR_JPKCS11Mechanism_CONCATENATE_BASE_AND_DATA", "AR_JPKCS11Mechanism_CONCATENATE_DATA_AND_BASE", "AR_JPKCS11Mechanism_XOR_BASE_AND_DATA",
                                                                              "AR_JPKCS11Mechanism_EXTRACT_KEY_FROM_KEY", "AR_JPKCS11Mechanism_SSL3_PRE_MASTER_KEY_GEN", "AR_JPKCS11Mechanism_SSL3_MASTER_KEY_DERIVE",
                                                                              "AR_JPKCS11Mechanism_SSL3_KEY_AND_MAC_DERIVE", "AR_JPKCS11Mechanism_SSL3_MD5_MAC", "AR_JPKCS11Mechanism_SSL3_SHA1_MAC",
                                                                              "AR_JPKCS11Mechanism_MD5_KEY_DERIVATION", "AR_JPKCS11Mechanism_MD2_KEY_DERIVATION", "AR_JPKCS11Mechanism_SHA1_KEY_DERIVATION",
                                                                              "AR_JPKCS11Mechanism_PBE_MD2_DES_CBC", "AR_JPKCS11Mechanism_PBE_MD5_DES_CBC", "AR_JPKCS11Mechanism_PBE_MD5_CAST_CBC",
                                                                              "AR_JPKCS11Mechanism_PBE_MD5_CAST3_CBC", "AR_JPKCS11Mechanism_PBE_MD5_CAST5_CBC", "AR_JPKCS11Mechanism_PBE_MD5_CAST128_CBC",
                                                                              "AR_JPKCS11Mechanism_PBE_SHA1_CAST5_CBC", "AR_JPKCS11Mechanism_PBE_SHA1_CAST128_CBC", "AR_JPKCS11Mechanism_PBE_SHA1_RC4_128",
                                                                              "AR_JPKCS11Mechanism_PBE_SHA1_RC4_40", "AR_JPKCS11Mechanism_PBE_SHA1_DES3_EDE_CBC", "AR_JPKCS11Mechanism_PBE_SHA1_DES2_EDE_CBC",
                                                                              "AR_JPKCS11Mechanism_PBE_SHA1_RC2_128_CBC", "AR_JPKCS11Mechanism_PBE_SHA1_RC2_40_CBC", "AR_JPKCS11Mechanism_PBA_SHA1_WITH_SHA1_HMAC",
                                                                              "AR_JPKCS11Mechanism_KEY_WRAP_LYNKS", "AR_JPKCS11Mechanism_KEY_WRAP_SET_OAEP", "AR_JPKCS11Mechanism_SKIPJACK_KEY_GEN",
                                                                              "AR_JPKCS11Mechanism_SKIPJACK_ECB64", "AR_JPKCS11Mechanism_SKIPJACK_CBC64", "AR_JPKCS11Mechanism_SKIPJACK_OFB64",
                                                                              "AR_JPKCS11Mechanism_SKIPJACK_CFB64", "AR_JPKCS11Mechanism_SKIPJACK_CFB32", "AR_JPKCS11Mechanism_SKIPJACK_CFB16",
                                                                              "AR_JPKCS11Mechanism_SKIPJACK_CFB8", "AR_JPKCS11Mechanism_SKIPJACK_WRAP", "AR_JPKCS11Mechanism_SKIPJACK_PRIVATE_WRAP",
                                                                              "AR_JPKCS11Mechanism_SKIPJACK_RELAYX", "AR_JPKCS11Mechanism_KEA_KEY_PAIR_GEN", "AR_JPKCS11Mechanism_KEA_KEY_DERIVE",
                                                                              "AR_JPKCS11Mechanism_FORTEZZA_TIMESTAMP", "AR_JPKCS11Mechanism_BATON_KEY_GEN", "AR_JPKCS11Mechanism_BATON_ECB128",
                                                                              "AR_JPKCS11Mechanism_BATON_ECB96", "AR_JPKCS11Mechanism_BATON_CBC128", "AR_JPKCS11Mechanism_BATON_COUNTER",
                                                                              "AR_JPKCS11Mechanism_BATON_SHUFFLE", "AR_JPKCS11Mechanism_BATON_WRAP", "AR_JPKCS11Mechanism_ECDSA_KEY_PAIR_GEN",
                                                                              "AR_JPKCS11Mechanism_ECDSA", "AR_JPKCS11Mechanism_ECDSA_SHA1", "AR_JPKCS11Mechanism_JUNIPER_KEY_GEN",
                                                                              "AR_JPKCS11Mechanism_JUNIPER_ECB128", "AR_JPKCS11Mechanism_JUNIPER_CBC128", "AR_JPKCS11Mechanism_JUNIPER_COUNTER",
                                                                              "AR_JPKCS11Mechanism_JUNIPER_SHUFFLE", "AR_JPKCS11Mechanism_JUNIPER_WRAP", "AR_JPKCS11Mechanism_FASTHASH",
                                                                              "AR_JPKCS11Mechanism_VENDOR_DEFINED", "AR_JPKCS11Mechanism_AES_KEY_GEN", "AR_JPKCS11Mechanism_AES_ECB",
                                                                              "AR_JPKCS11Mechanism_AES_CBC", "AR_JPKCS11Mechanism_AES_MAC", "AR_JPKCS11Mechanism_AES_MAC_GENERAL",
                                                                              "AR_JPKCS11Mechanism_AES_CBC_PAD", "AR_JPKCS11Mechanism_RIPEMD160", "AR_JPKCS11Mechanism_RIPEMD160_HMAC",
                                                                              "AR_JPKCS11Mechanism_RIPEMD160_HMAC_GENERAL", "AR_JPKCS11Mechanism_RSA_PKCS_OAEP", "AR_JPKCS11Mechanism_RSA_PKCS_PSS",
                                                                              "AR_JPKCS11Mechanism_RIPEMD160_RSA_PKCS"
                                                                              };
    /**
     * Mechanism code chosen at construction. Nothing in this class changes it afterwards, so it
     * drives every name lookup for the object's lifetime.
     */
    private int                type;
    /**
     * Set only by the three-argument constructor; an instance made with the (type, info)
     * constructor keeps Java's default of 0 here.
     */
    private int                slotID;
    /**
     * Public and assigned by reference, so callers can read, replace or modify these parameter
     * bytes directly. It is null when the object comes from the (type, info) constructor.
     */
    public byte[]              mech_params;
    /**
     * True when the object was built from a type, slot and parameters, and false when it was built
     * from an existing info object. Subclasses can read it to tell which constructor produced the
     * instance.
     */
    protected boolean          IsNew_Ar_jpk11;
    /**
     * Null after the three-argument constructor and set to the caller's object by the two-argument
     * one. Being protected, subclasses may fill or replace it, for example from getInfo.
     */
    protected AR_JPKCS11MechanismInfo info;

    /**
     * Builds a mechanism from a code, a slot number and raw parameter bytes, with no info attached
     * yet. The type is not checked against the types table, so any int is accepted and simply maps
     * to the fallback name if unknown.
     */
    public AR_JPKCS11Mechanism(int type, int slotID, byte[] mech_params)
    {
        this.type = type;
        this.slotID = slotID;
        // Stores the caller's array itself, not a copy, so later changes the caller makes to those
        // bytes are visible through this object and its clones.
        this.mech_params = mech_params;
        // Explicitly cleared so that an instance built this way starts without info; only subclass
        // code or getInfo can attach one later.
        this.info = null;
        this.IsNew_Ar_jpk11 = true;
    }

    /**
     * Builds a mechanism around an info object that already exists. The slot and parameter fields
     * are not assigned, so they keep the defaults 0 and null, and the flag is set to false to mark
     * this path.
     */
    public AR_JPKCS11Mechanism(int type, AR_JPKCS11MechanismInfo info)
    {
        this.type = type;
        // The info reference is stored as given with no null check, so passing null yields an
        // instance with no info but the flag still false.
        this.info = info;
        this.IsNew_Ar_jpk11 = false;
    }

    /**
     * Returns a field-by-field copy of this object whose runtime class is the same subclass as the
     * original.
     */
    public Object clone()
    {
        try
        {
            // Object.clone copies fields shallowly, so the clone shares the same mech_params array
            // and info object with the original. Mutating the bytes of one is seen by the other,
            // although reassigning the field on one is not.
            return (AR_JPKCS11Mechanism)super.clone();
        }
        catch (CloneNotSupportedException exception)
        {
            // The checked exception is converted into an unchecked RuntimeException built from its
            // text only, which lets clone be called without a throws clause or a try block.
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * Each concrete subclass decides how to produce its info object and may signal failure with
     * AR_JPKCS11Exception; callers must handle that checked exception.
     */
    public abstract AR_JPKCS11MechanismInfo getInfo() throws AR_JPKCS11Exception;

    /**
     * Returns the raw int code, which for aliased constants such as CAST5_ECB and CAST128_ECB
     * (both 0x321) is the same value either way.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Same result as calling typeToString with this object's code. For example, a type of 0x1082
     * gives "AR_JPKCS11Mechanism_AES_CBC".
     */
    public String getTypeAsString()
    {
        return typeToString(type);
    }

    /**
     * Produces "type = " followed by the looked-up name. For example, an object of type 0x0 prints
     * "type = AR_JPKCS11Mechanism_RSA_PKCS_KEY_PAIR_GEN", and an unknown code prints "type =
     * AR_NativePKCS11Mechanism". Slot, parameters and info are not included.
     */
    public String toString()
    {
        return new StringBuffer("type = ").append(typeToString(type)).toString();
    }

    /**
     * Static lookup usable without an instance. It never returns null; every int maps either to a
     * table name or to the fallback string.
     */
    public static String typeToString(int type)
    {
        // Linear scan over the whole table, needed because the codes are not sorted, and stopping
        // at the first equal entry. For example, 0x322 matches CAST5_CBC before CAST128_CBC and
        // returns "AR_JPKCS11Mechanism_CAST5_CBC", and 0x9 is found only near the end as
        // RSA_PKCS_OAEP.
        for (int index = 0; index < types.length; index++)
            if (types[index] == type)
                return typenames[index];

        // Reached for any code absent from types, such as AR_JPKCS11_MECH_GENERAL (0x0fab0000) or
        // a vendor value like 0x80000001. Such codes all share this single name, so they cannot be
        // told apart from the string.
        return "AR_NativePKCS11Mechanism";
    }
}
