/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11Provider: a provider is one loaded
 * PKCS#11 module, its providerID the module's index.
 */
#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11Provider.h"

static int ar_moduleOf(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jint   module = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "providerID", "I"));

	if (module < 0 || module >= AR_MAX_MODULES || ar_modules[module].fl == NULL) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return -1;
	}
	return module;
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Provider_getInfo
	(JNIEnv *env, jobject self)
{
	int     module = ar_moduleOf(env, self);
	CK_INFO info;

	if (module < 0 || ar_failed(env, ar_modules[module].fl->C_GetInfo(&info)))
		return NULL;
	return ar_newInfo(env, &info);
}

JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Provider_getSlots
	(JNIEnv *env, jobject self)
{
	int    module = ar_moduleOf(env, self);
	jclass cls = (*env)->GetObjectClass(env, self);

	if (module < 0)
		return NULL;
	return ar_slotArray(env, (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, cls, "pkcs11", "L" AR_NATIVE_PKG "AR_NativePKCS11;")), module, CK_FALSE);
}
