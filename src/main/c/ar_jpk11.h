/*
 * ar_jpk11: the JNI library behind COM.landevan.jpkcs11.Native.
 * Shared part: the table of loaded PKCS#11 modules and of their slots, the per-slot prompt
 * messages, CK_RV to AR_JPKCS11Exception, and the conversions between Java and PKCS#11 values.
 */
#ifndef AR_JPK11_H
#define AR_JPK11_H

#include <jni.h>
#include <p11-kit/pkcs11.h>

/* Parameter structures that p11-kit's pkcs11.h does not declare. */
typedef CK_ULONG CK_RC2_PARAMS;
typedef struct CK_RC2_CBC_PARAMS
{
	CK_ULONG ulEffectiveBits;
	CK_BYTE iv[8];
} CK_RC2_CBC_PARAMS;
typedef struct CK_RC2_MAC_GENERAL_PARAMS
{
	CK_ULONG ulEffectiveBits;
	CK_ULONG ulMacLength;
} CK_RC2_MAC_GENERAL_PARAMS;
typedef CK_ULONG CK_EXTRACT_PARAMS;
typedef CK_ULONG CK_MAC_GENERAL_PARAMS;

#define AR_MAX_MODULES   16
#define AR_MAX_SLOTS     256
#define AR_MAX_MESSAGES  256

#define AR_PKG           "COM/landevan/jpkcs11/"
#define AR_NATIVE_PKG    "COM/landevan/jpkcs11/Native/"

/* A loaded PKCS#11 module: index 0 is the library given to loadPKCS11Library, others are bound. */
typedef struct AR_Module
{
	void                *lib;
	CK_FUNCTION_LIST_PTR fl;
} AR_Module;

/* An entry of the slot table; the index is AR_NativePKCS11Slot.slotID. */
typedef struct AR_Slot
{
	int         module;
	CK_SLOT_ID  id;
	char       *messages[AR_MAX_MESSAGES];
} AR_Slot;

/* A session as the natives need it: its module's functions and handle. */
typedef struct AR_Session
{
	CK_FUNCTION_LIST_PTR fl;
	CK_SESSION_HANDLE    h;
	jobject              slot;
} AR_Session;

extern JavaVM   *ar_vm;
extern AR_Module ar_modules[AR_MAX_MODULES];
extern AR_Slot   ar_slots[AR_MAX_SLOTS];
extern int       ar_slotCount;

/* Threads and time */
JNIEnv   *ar_env(void);
long long ar_millis(void);
void      ar_pause(void);

/* Errors */
jint ar_throw(JNIEnv *env, CK_RV rv);
int  ar_failed(JNIEnv *env, CK_RV rv);

/* Values */
jint     ar_toJint(CK_ULONG value);
CK_ULONG ar_toUlong(jint value);
jshort   ar_version(CK_VERSION version);
jstring  ar_string(JNIEnv *env, const CK_BYTE *text, CK_ULONG length);
jstring  ar_blankPadded(JNIEnv *env, const CK_UTF8CHAR *text, int length);
void     ar_padBlank(JNIEnv *env, jstring text, CK_UTF8CHAR *field, int length);
char    *ar_utf(JNIEnv *env, jstring text);
jobject  ar_newObjectOf(JNIEnv *env, const char *className, const char *signature, ...);

/* Module and slot table */
int          ar_addModule(JNIEnv *env, const char *name, CK_C_INITIALIZE_ARGS_PTR args);
void         ar_removeModule(int module);
int          ar_slotIndex(int module, CK_SLOT_ID id);
AR_Slot     *ar_slotEntry(JNIEnv *env, jint index);
AR_Slot     *ar_slotOf(JNIEnv *env, jobject slot);
jobject      ar_newSlot(JNIEnv *env, jobject pkcs11, int index);
jobjectArray ar_slotArray(JNIEnv *env, jobject pkcs11, int module, CK_BBOOL tokenPresent);
jobject      ar_newInfo(JNIEnv *env, CK_INFO *info);
jobject      ar_newProvider(JNIEnv *env, jobject pkcs11, int module);

/* Sessions and objects */
int              ar_session(JNIEnv *env, jobject session, AR_Session *s);
jobject          ar_newSession(JNIEnv *env, jobject slot, CK_SESSION_HANDLE h);
CK_OBJECT_HANDLE ar_objectHandle(JNIEnv *env, jobject object);
jobject          ar_newObject(JNIEnv *env, jobject session, CK_OBJECT_HANDLE h);

void             ar_releaseNotify(JNIEnv *env, CK_FUNCTION_LIST_PTR fl, int slot, jobject session);

/* Attributes */
CK_ATTRIBUTE_PTR ar_template(JNIEnv *env, jobjectArray attributes, CK_ULONG *count);
void             ar_freeTemplate(CK_ATTRIBUTE_PTR template, CK_ULONG count);
jobject          ar_attrValue(JNIEnv *env, CK_ATTRIBUTE_TYPE type, CK_BYTE_PTR value, CK_ULONG length);

/* Mechanisms */
int  ar_mechanism(JNIEnv *env, jobject mechanism, CK_MECHANISM_PTR m);
void ar_freeMechanism(CK_MECHANISM_PTR m);

/* Byte arrays */
CK_BYTE_PTR ar_bytes(JNIEnv *env, jbyteArray array, jint offset, jint length);
jbyteArray  ar_newBytes(JNIEnv *env, CK_BYTE_PTR data, CK_ULONG length);

#endif
