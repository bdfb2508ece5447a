/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11Session: session management, objects and
 * their search, and the cryptographic functions. Buffers are (array, offset, length) in and
 * (array, offset) out, returning the bytes written; a null output array returns the length needed.
 */
#include <stdlib.h>
#include <string.h>

#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11Session.h"

typedef CK_RV (*AR_InOut)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*AR_Out)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*AR_In)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG);
typedef CK_RV (*AR_Init)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);

#define AR_SESSION(failed) AR_Session s; if (!ar_session(env, self, &s)) return failed

/*
 * Room for output at out[offset..]: a buffer of *length bytes, or NULL (length 0) for a null array.
 */
static int ar_room(JNIEnv *env, jbyteArray out, jint offset, CK_BYTE_PTR *buffer, CK_ULONG *length)
{
	*buffer = NULL;
	*length = 0;
	if (out == NULL)
		return 1;
	if (offset < 0 || offset > (*env)->GetArrayLength(env, out)) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return 0;
	}
	*length = (*env)->GetArrayLength(env, out) - offset;
	*buffer = malloc(*length + 1);
	return 1;
}

static jint ar_written(JNIEnv *env, CK_RV rv, jbyteArray out, jint offset, CK_BYTE_PTR buffer, CK_ULONG length)
{
	jint written = 0;

	if (!ar_failed(env, rv)) {
		written = ar_toJint(length);
		if (out != NULL)
			(*env)->SetByteArrayRegion(env, out, offset, (jsize) length, (jbyte *) buffer);
	}
	free(buffer);
	return written;
}

static jint ar_inOut(JNIEnv *env, AR_InOut fn, CK_SESSION_HANDLE h, jbyteArray in, jint inOffset,
	jint inLength, jbyteArray out, jint outOffset)
{
	CK_BYTE_PTR input = ar_bytes(env, in, inOffset, inLength), output;
	CK_ULONG    length;
	CK_RV       rv;

	if (input == NULL)
		return 0;
	if (!ar_room(env, out, outOffset, &output, &length)) {
		free(input);
		return 0;
	}
	rv = fn(h, input, inLength, output, &length);
	free(input);
	return ar_written(env, rv, out, outOffset, output, length);
}

static jint ar_out(JNIEnv *env, AR_Out fn, CK_SESSION_HANDLE h, jbyteArray out, jint outOffset)
{
	CK_BYTE_PTR output;
	CK_ULONG    length;
	CK_RV       rv;

	if (!ar_room(env, out, outOffset, &output, &length))
		return 0;
	rv = fn(h, output, &length);
	return ar_written(env, rv, out, outOffset, output, length);
}

static void ar_in(JNIEnv *env, AR_In fn, CK_SESSION_HANDLE h, jbyteArray in, jint inOffset, jint inLength)
{
	CK_BYTE_PTR input = ar_bytes(env, in, inOffset, inLength);

	if (input == NULL)
		return;
	ar_failed(env, fn(h, input, inLength));
	free(input);
}

static void ar_init(JNIEnv *env, AR_Init fn, CK_SESSION_HANDLE h, jobject mechanism, jobject key)
{
	CK_MECHANISM m;

	if (!ar_mechanism(env, mechanism, &m))
		return;
	ar_failed(env, fn(h, &m, ar_objectHandle(env, key)));
	ar_freeMechanism(&m);
}

/*
 * A bad signature is an answer, not an error.
 */
static jboolean ar_verified(JNIEnv *env, CK_RV rv)
{
	if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE)
		return JNI_FALSE;
	return ar_failed(env, rv) ? JNI_FALSE : JNI_TRUE;
}

/*
 * The new object of a call that made one, or NULL with the exception thrown.
 */
static jobject ar_made(JNIEnv *env, jobject self, CK_RV rv, CK_OBJECT_HANDLE h)
{
	if (ar_failed(env, rv))
		return NULL;
	return ar_newObject(env, self, h);
}

/*
 * The mechanism and template of a call that makes a key; 0 with the exception thrown, and nothing
 * left to free, when either cannot be converted.
 */
static int ar_keyArguments(JNIEnv *env, jobject mechanism, jobjectArray attributes, CK_MECHANISM_PTR m,
	CK_ATTRIBUTE_PTR *template, CK_ULONG *count)
{
	if (!ar_mechanism(env, mechanism, m))
		return 0;
	*template = ar_template(env, attributes, count);
	if (*template != NULL)
		return 1;
	ar_freeMechanism(m);
	return 0;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_cancelFunction
	(JNIEnv *env, jobject self)
{
	AR_SESSION();
	ar_failed(env, s.fl->C_CancelFunction(s.h));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_close
	(JNIEnv *env, jobject self)
{
	AR_SESSION();
	if (!ar_failed(env, s.fl->C_CloseSession(s.h)))
		ar_releaseNotify(env, s.fl, -1, self);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_copyObject
	(JNIEnv *env, jobject self, jobject objFrom, jobjectArray objTemplate)
{
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	CK_OBJECT_HANDLE h = CK_INVALID_HANDLE;
	CK_RV            rv;
	AR_SESSION(NULL);

	template = ar_template(env, objTemplate, &count);
	if (template == NULL)
		return NULL;
	rv = s.fl->C_CopyObject(s.h, ar_objectHandle(env, objFrom), template, count, &h);
	ar_freeTemplate(template, count);
	return ar_made(env, self, rv, h);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_createObject
	(JNIEnv *env, jobject self, jobjectArray objAttributes)
{
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	CK_OBJECT_HANDLE h = CK_INVALID_HANDLE;
	CK_RV            rv;
	AR_SESSION(NULL);

	template = ar_template(env, objAttributes, &count);
	if (template == NULL)
		return NULL;
	rv = s.fl->C_CreateObject(s.h, template, count, &h);
	ar_freeTemplate(template, count);
	return ar_made(env, self, rv, h);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decrypt
	(JNIEnv *env, jobject self, jbyteArray encData, jint encDataOffset, jint encDataLength, jbyteArray dData, jint dDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_Decrypt, s.h, encData, encDataOffset, encDataLength, dData, dDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decryptDigestUpdate
	(JNIEnv *env, jobject self, jbyteArray encData, jint encDataOffset, jint encDataLength, jbyteArray dData, jint dDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_DecryptDigestUpdate, s.h, encData, encDataOffset, encDataLength, dData, dDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decryptFinal
	(JNIEnv *env, jobject self, jbyteArray dData, jint dDataOffset)
{
	AR_SESSION(0);
	return ar_out(env, s.fl->C_DecryptFinal, s.h, dData, dDataOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decryptInit
	(JNIEnv *env, jobject self, jobject decMechanism, jobject decKey)
{
	AR_SESSION();
	ar_init(env, s.fl->C_DecryptInit, s.h, decMechanism, decKey);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decryptUpdate
	(JNIEnv *env, jobject self, jbyteArray encData, jint encDataOffset, jint encDataLength, jbyteArray dData, jint dDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_DecryptUpdate, s.h, encData, encDataOffset, encDataLength, dData, dDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_decryptVerifyUpdate
	(JNIEnv *env, jobject self, jbyteArray encData, jint encDataOffset, jint encDataLength, jbyteArray dData, jint dDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_DecryptVerifyUpdate, s.h, encData, encDataOffset, encDataLength, dData, dDataOffset);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_deriveKey
	(JNIEnv *env, jobject self, jobject deriveMechanism, jobject baseKey, jobjectArray newKeyAttributes)
{
	CK_MECHANISM     m;
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	CK_OBJECT_HANDLE h = CK_INVALID_HANDLE;
	CK_RV            rv;
	AR_SESSION(NULL);

	if (!ar_keyArguments(env, deriveMechanism, newKeyAttributes, &m, &template, &count))
		return NULL;
	rv = s.fl->C_DeriveKey(s.h, &m, ar_objectHandle(env, baseKey), template, count, &h);
	ar_freeTemplate(template, count);
	ar_freeMechanism(&m);
	return ar_made(env, self, rv, h);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digest
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength, jbyteArray digest, jint digestOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_Digest, s.h, data, dataOffset, dataLength, digest, digestOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digestEncryptUpdate
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength, jbyteArray eData, jint eDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_DigestEncryptUpdate, s.h, data, dataOffset, dataLength, eData, eDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digestFinal
	(JNIEnv *env, jobject self, jbyteArray digest, jint digestOffset)
{
	AR_SESSION(0);
	return ar_out(env, s.fl->C_DigestFinal, s.h, digest, digestOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digestInit
	(JNIEnv *env, jobject self, jobject digMechanism)
{
	CK_MECHANISM m;
	AR_SESSION();

	if (!ar_mechanism(env, digMechanism, &m))
		return;
	ar_failed(env, s.fl->C_DigestInit(s.h, &m));
	ar_freeMechanism(&m);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digestKey
	(JNIEnv *env, jobject self, jobject key)
{
	AR_SESSION();
	ar_failed(env, s.fl->C_DigestKey(s.h, ar_objectHandle(env, key)));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_digestUpdate
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength)
{
	AR_SESSION();
	ar_in(env, s.fl->C_DigestUpdate, s.h, data, dataOffset, dataLength);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_encrypt
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength, jbyteArray eData, jint eDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_Encrypt, s.h, data, dataOffset, dataLength, eData, eDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_encryptFinal
	(JNIEnv *env, jobject self, jbyteArray eData, jint eDataOffset)
{
	AR_SESSION(0);
	return ar_out(env, s.fl->C_EncryptFinal, s.h, eData, eDataOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_encryptInit
	(JNIEnv *env, jobject self, jobject encMechanism, jobject key)
{
	AR_SESSION();
	ar_init(env, s.fl->C_EncryptInit, s.h, encMechanism, key);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_encryptUpdate
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength, jbyteArray eData, jint eDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_EncryptUpdate, s.h, data, dataOffset, dataLength, eData, eDataOffset);
}

/*
 * Up to maxObjects matches as AR_NativePKCS11Object[]; null when nothing more matches.
 */
JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_findObjects
	(JNIEnv *env, jobject self, jint maxObjects)
{
	CK_OBJECT_HANDLE_PTR handles;
	CK_ULONG             count = 0, i;
	jclass               cls;
	jobjectArray         objects = NULL;
	AR_SESSION(NULL);

	if (maxObjects <= 0) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	handles = calloc(maxObjects, sizeof(CK_OBJECT_HANDLE));
	if (!ar_failed(env, s.fl->C_FindObjects(s.h, handles, maxObjects, &count)) && count > 0
		&& (cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Object")) != NULL) {
		objects = (*env)->NewObjectArray(env, (jsize) count, cls, NULL);
		for (i = 0; objects != NULL && i < count; i++) {
			jobject object = ar_newObject(env, self, handles[i]);

			(*env)->SetObjectArrayElement(env, objects, (jsize) i, object);
			(*env)->DeleteLocalRef(env, object);
		}
	}
	free(handles);
	return objects;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_findObjectsFinal
	(JNIEnv *env, jobject self)
{
	AR_SESSION();
	ar_failed(env, s.fl->C_FindObjectsFinal(s.h));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_findObjectsInit
	(JNIEnv *env, jobject self, jobjectArray objAttributes)
{
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	AR_SESSION();

	template = ar_template(env, objAttributes, &count);
	if (template == NULL)
		return;
	ar_failed(env, s.fl->C_FindObjectsInit(s.h, template, count));
	ar_freeTemplate(template, count);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_generateKey
	(JNIEnv *env, jobject self, jobject genMechanism, jobjectArray objAttributes)
{
	CK_MECHANISM     m;
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	CK_OBJECT_HANDLE h = CK_INVALID_HANDLE;
	CK_RV            rv;
	AR_SESSION(NULL);

	if (!ar_keyArguments(env, genMechanism, objAttributes, &m, &template, &count))
		return NULL;
	rv = s.fl->C_GenerateKey(s.h, &m, template, count, &h);
	ar_freeTemplate(template, count);
	ar_freeMechanism(&m);
	return ar_made(env, self, rv, h);
}

/*
 * The public key at index 0, the private key at index 1.
 */
JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_generateKeyPair
	(JNIEnv *env, jobject self, jobject genMechanism, jobjectArray publicAttributes, jobjectArray privateAttributes)
{
	CK_MECHANISM     m;
	CK_ATTRIBUTE_PTR publicTemplate, privateTemplate = NULL;
	CK_ULONG         publicCount, privateCount = 0;
	CK_OBJECT_HANDLE publicKey = CK_INVALID_HANDLE, privateKey = CK_INVALID_HANDLE;
	jclass           cls;
	jobjectArray     keys = NULL;
	CK_RV            rv;
	AR_SESSION(NULL);

	if (!ar_mechanism(env, genMechanism, &m))
		return NULL;
	publicTemplate = ar_template(env, publicAttributes, &publicCount);
	if (publicTemplate != NULL)
		privateTemplate = ar_template(env, privateAttributes, &privateCount);
	if (privateTemplate != NULL) {
		rv = s.fl->C_GenerateKeyPair(s.h, &m, publicTemplate, publicCount, privateTemplate, privateCount,
			&publicKey, &privateKey);
		if (!ar_failed(env, rv) && (cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Object")) != NULL
			&& (keys = (*env)->NewObjectArray(env, 2, cls, NULL)) != NULL) {
			(*env)->SetObjectArrayElement(env, keys, 0, ar_newObject(env, self, publicKey));
			(*env)->SetObjectArrayElement(env, keys, 1, ar_newObject(env, self, privateKey));
		}
	}
	ar_freeTemplate(publicTemplate, publicCount);
	ar_freeTemplate(privateTemplate, privateCount);
	ar_freeMechanism(&m);
	return keys;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_generateRandom
	(JNIEnv *env, jobject self, jbyteArray rnd, jint rndOffset, jint rndLength)
{
	CK_BYTE_PTR random;
	AR_SESSION();

	random = ar_bytes(env, rnd, rndOffset, rndLength);
	if (random == NULL)
		return;
	if (!ar_failed(env, s.fl->C_GenerateRandom(s.h, random, rndLength)))
		(*env)->SetByteArrayRegion(env, rnd, rndOffset, rndLength, (jbyte *) random);
	free(random);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_getFunctionStatus
	(JNIEnv *env, jobject self)
{
	AR_SESSION();
	ar_failed(env, s.fl->C_GetFunctionStatus(s.h));
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_getInfo
	(JNIEnv *env, jobject self)
{
	CK_SESSION_INFO info;
	AR_SESSION(NULL);

	if (ar_failed(env, s.fl->C_GetSessionInfo(s.h, &info)))
		return NULL;
	return ar_newObjectOf(env, AR_PKG "AR_JPKCS11SessionInfo", "(III)V",
		ar_toJint(info.state), ar_toJint(info.flags), ar_toJint(info.ulDeviceError));
}

JNIEXPORT jbyteArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_getOperationState
	(JNIEnv *env, jobject self)
{
	CK_BYTE_PTR state;
	CK_ULONG    length = 0;
	jbyteArray  bytes = NULL;
	AR_SESSION(NULL);

	if (ar_failed(env, s.fl->C_GetOperationState(s.h, NULL, &length)))
		return NULL;
	state = malloc(length + 1);
	if (!ar_failed(env, s.fl->C_GetOperationState(s.h, state, &length)))
		bytes = ar_newBytes(env, state, length);
	free(state);
	return bytes;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_initPIN
	(JNIEnv *env, jobject self, jstring pin)
{
	char *text;
	AR_SESSION();

	text = ar_utf(env, pin);
	ar_failed(env, s.fl->C_InitPIN(s.h, (CK_UTF8CHAR_PTR) text, text == NULL ? 0 : strlen(text)));
	free(text);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_login
	(JNIEnv *env, jobject self, jint role, jstring pin)
{
	char *text;
	AR_SESSION();

	text = ar_utf(env, pin);
	ar_failed(env, s.fl->C_Login(s.h, ar_toUlong(role), (CK_UTF8CHAR_PTR) text, text == NULL ? 0 : strlen(text)));
	free(text);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_logout
	(JNIEnv *env, jobject self)
{
	AR_SESSION();
	ar_failed(env, s.fl->C_Logout(s.h));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_seedRandom
	(JNIEnv *env, jobject self, jbyteArray rnd)
{
	AR_SESSION();
	ar_in(env, s.fl->C_SeedRandom, s.h, rnd, 0, rnd == NULL ? 0 : (*env)->GetArrayLength(env, rnd));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_setOperationState
	(JNIEnv *env, jobject self, jbyteArray state, jobject encKey, jobject authKey)
{
	CK_BYTE_PTR data;
	jint        length;
	AR_SESSION();

	length = state == NULL ? 0 : (*env)->GetArrayLength(env, state);
	data = ar_bytes(env, state, 0, length);
	if (data == NULL)
		return;
	ar_failed(env, s.fl->C_SetOperationState(s.h, data, length, ar_objectHandle(env, encKey),
		ar_objectHandle(env, authKey)));
	free(data);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_setPIN
	(JNIEnv *env, jobject self, jstring oldPIN, jstring newPIN)
{
	char *oldText, *newText;
	AR_SESSION();

	oldText = ar_utf(env, oldPIN);
	newText = ar_utf(env, newPIN);
	ar_failed(env, s.fl->C_SetPIN(s.h, (CK_UTF8CHAR_PTR) oldText, oldText == NULL ? 0 : strlen(oldText),
		(CK_UTF8CHAR_PTR) newText, newText == NULL ? 0 : strlen(newText)));
	free(oldText);
	free(newText);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_sign
	(JNIEnv *env, jobject self, jbyteArray toSign, jint toSignOffset, jint toSignLength, jbyteArray sData, jint sDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_Sign, s.h, toSign, toSignOffset, toSignLength, sData, sDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signEncryptUpdate
	(JNIEnv *env, jobject self, jbyteArray data, jint dataOffset, jint dataLength, jbyteArray eData, jint eDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_SignEncryptUpdate, s.h, data, dataOffset, dataLength, eData, eDataOffset);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signFinal
	(JNIEnv *env, jobject self, jbyteArray sData, jint sDataOffset)
{
	AR_SESSION(0);
	return ar_out(env, s.fl->C_SignFinal, s.h, sData, sDataOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signInit
	(JNIEnv *env, jobject self, jobject signMechanism, jobject sKey)
{
	AR_SESSION();
	ar_init(env, s.fl->C_SignInit, s.h, signMechanism, sKey);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signRecover
	(JNIEnv *env, jobject self, jbyteArray toSign, jint toSignOffset, jint toSignLength, jbyteArray sData, jint sDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_SignRecover, s.h, toSign, toSignOffset, toSignLength, sData, sDataOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signRecoverInit
	(JNIEnv *env, jobject self, jobject signMechanism, jobject sKey)
{
	AR_SESSION();
	ar_init(env, s.fl->C_SignRecoverInit, s.h, signMechanism, sKey);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_signUpdate
	(JNIEnv *env, jobject self, jbyteArray sPart, jint sPartOffset, jint sPartLength)
{
	AR_SESSION();
	ar_in(env, s.fl->C_SignUpdate, s.h, sPart, sPartOffset, sPartLength);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_unwrapKey
	(JNIEnv *env, jobject self, jobject unwrapMechanism, jobject unwrappingKey, jbyteArray wrappedKey,
	 jobjectArray newKeyAttributes)
{
	CK_MECHANISM     m;
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;
	CK_BYTE_PTR      wrapped;
	jint             length;
	CK_OBJECT_HANDLE h = CK_INVALID_HANDLE;
	CK_RV            rv;
	AR_SESSION(NULL);

	length = wrappedKey == NULL ? 0 : (*env)->GetArrayLength(env, wrappedKey);
	wrapped = ar_bytes(env, wrappedKey, 0, length);
	if (wrapped == NULL)
		return NULL;
	if (!ar_keyArguments(env, unwrapMechanism, newKeyAttributes, &m, &template, &count)) {
		free(wrapped);
		return NULL;
	}
	rv = s.fl->C_UnwrapKey(s.h, &m, ar_objectHandle(env, unwrappingKey), wrapped, length, template, count, &h);
	ar_freeTemplate(template, count);
	ar_freeMechanism(&m);
	free(wrapped);
	return ar_made(env, self, rv, h);
}

JNIEXPORT jboolean JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verify
	(JNIEnv *env, jobject self, jbyteArray vData, jint vDataOffset, jint vDataLength, jbyteArray sData,
	 jint sDataOffset, jint sDataLength)
{
	CK_BYTE_PTR data, signature;
	jboolean    verified = JNI_FALSE;
	AR_SESSION(JNI_FALSE);

	data = ar_bytes(env, vData, vDataOffset, vDataLength);
	if (data == NULL)
		return JNI_FALSE;
	signature = ar_bytes(env, sData, sDataOffset, sDataLength);
	if (signature != NULL)
		verified = ar_verified(env, s.fl->C_Verify(s.h, data, vDataLength, signature, sDataLength));
	free(data);
	free(signature);
	return verified;
}

JNIEXPORT jboolean JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verifyFinal
	(JNIEnv *env, jobject self, jbyteArray sData, jint sDataOffset, jint sDataLength)
{
	CK_BYTE_PTR signature;
	jboolean    verified;
	AR_SESSION(JNI_FALSE);

	signature = ar_bytes(env, sData, sDataOffset, sDataLength);
	if (signature == NULL)
		return JNI_FALSE;
	verified = ar_verified(env, s.fl->C_VerifyFinal(s.h, signature, sDataLength));
	free(signature);
	return verified;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verifyInit
	(JNIEnv *env, jobject self, jobject verMechanism, jobject key)
{
	AR_SESSION();
	ar_init(env, s.fl->C_VerifyInit, s.h, verMechanism, key);
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verifyRecover
	(JNIEnv *env, jobject self, jbyteArray sData, jint sDataOffset, jint sDataLength, jbyteArray pData, jint pDataOffset)
{
	AR_SESSION(0);
	return ar_inOut(env, s.fl->C_VerifyRecover, s.h, sData, sDataOffset, sDataLength, pData, pDataOffset);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verifyRecoverInit
	(JNIEnv *env, jobject self, jobject recMechanism, jobject key)
{
	AR_SESSION();
	ar_init(env, s.fl->C_VerifyRecoverInit, s.h, recMechanism, key);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_verifyUpdate
	(JNIEnv *env, jobject self, jbyteArray vPart, jint vPartOffset, jint vPartLength)
{
	AR_SESSION();
	ar_in(env, s.fl->C_VerifyUpdate, s.h, vPart, vPartOffset, vPartLength);
}

JNIEXPORT jbyteArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Session_wrapKey
	(JNIEnv *env, jobject self, jobject wrapMechanism, jobject wrappingKey, jobject key)
{
	CK_MECHANISM      m;
	CK_OBJECT_HANDLE  wrapping, wrapped;
	CK_BYTE_PTR       data;
	CK_ULONG          length = 0;
	jbyteArray        bytes = NULL;
	AR_SESSION(NULL);

	if (!ar_mechanism(env, wrapMechanism, &m))
		return NULL;
	wrapping = ar_objectHandle(env, wrappingKey);
	wrapped = ar_objectHandle(env, key);
	if (!ar_failed(env, s.fl->C_WrapKey(s.h, &m, wrapping, wrapped, NULL, &length))) {
		data = malloc(length + 1);
		if (!ar_failed(env, s.fl->C_WrapKey(s.h, &m, wrapping, wrapped, data, &length)))
			bytes = ar_newBytes(env, data, length);
		free(data);
	}
	ar_freeMechanism(&m);
	return bytes;
}
