/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11: loading and finalizing the PKCS#11
 * library, its info and slots, providers, bound modules and slot events.
 */
#include <stdlib.h>

#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11.h"

/* The AR_JPKCS11Mutex given to loadPKCS11Library, called by the module's mutex callbacks. */
static jobject ar_mutex = NULL;

static CK_RV ar_callMutex(const char *method)
{
	JNIEnv *env = ar_env();
	jclass  cls;

	if (env == NULL || ar_mutex == NULL)
		return CKR_GENERAL_ERROR;
	cls = (*env)->GetObjectClass(env, ar_mutex);
	(*env)->CallVoidMethod(env, ar_mutex, (*env)->GetMethodID(env, cls, method, "()V"));
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return CKR_GENERAL_ERROR;
	}
	return CKR_OK;
}

static CK_RV ar_createMutex(CK_VOID_PTR_PTR mutex)
{
	CK_RV rv = ar_callMutex("create");

	if (rv == CKR_OK)
		*mutex = (CK_VOID_PTR) ar_mutex;
	return rv;
}

static CK_RV ar_destroyMutex(CK_VOID_PTR mutex)
{
	return ar_callMutex("destroy");
}

static CK_RV ar_lockMutex(CK_VOID_PTR mutex)
{
	return ar_callMutex("lock");
}

static CK_RV ar_unlockMutex(CK_VOID_PTR mutex)
{
	return ar_callMutex("unlock");
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_initIDs
	(JNIEnv *env, jclass cls)
{
	if (ar_vm == NULL)
		(*env)->GetJavaVM(env, &ar_vm);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_loadPKCS11Library
	(JNIEnv *env, jclass cls, jstring libraryName, jobject mutex, jint flags)
{
	CK_C_INITIALIZE_ARGS args = { 0 };
	char                *name;

	if (ar_modules[0].lib != NULL) {
		ar_throw(env, CKR_CRYPTOKI_ALREADY_INITIALIZED);
		return;
	}
	name = ar_utf(env, libraryName);
	if (name == NULL) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return;
	}
	args.flags = ar_toUlong(flags);
	if (mutex != NULL) {
		ar_mutex = (*env)->NewGlobalRef(env, mutex);
		args.CreateMutex = ar_createMutex;
		args.DestroyMutex = ar_destroyMutex;
		args.LockMutex = ar_lockMutex;
		args.UnlockMutex = ar_unlockMutex;
	}
	if (ar_addModule(env, name, &args) < 0 && ar_mutex != NULL) {
		(*env)->DeleteGlobalRef(env, ar_mutex);
		ar_mutex = NULL;
	}
	free(name);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_nativeFinalize
	(JNIEnv *env, jobject self)
{
	int module;

	if (ar_modules[0].lib == NULL) {
		ar_throw(env, CKR_CRYPTOKI_NOT_INITIALIZED);
		return;
	}
	ar_releaseNotify(env, NULL, -1, NULL);
	for (module = AR_MAX_MODULES - 1; module >= 0; module--)
		ar_removeModule(module);
	ar_slotCount = 0;
	if (ar_mutex != NULL) {
		(*env)->DeleteGlobalRef(env, ar_mutex);
		ar_mutex = NULL;
	}
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_getInfo
	(JNIEnv *env, jobject self)
{
	CK_INFO info;

	if (ar_modules[0].fl == NULL)
		{
		ar_throw(env, CKR_CRYPTOKI_NOT_INITIALIZED);
		return NULL;
	}
	if (ar_failed(env, ar_modules[0].fl->C_GetInfo(&info)))
		return NULL;
	return ar_newInfo(env, &info);
}

JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_getSlotList
	(JNIEnv *env, jobject self, jboolean tokenPresent)
{
	return ar_slotArray(env, self, -1, tokenPresent ? CK_TRUE : CK_FALSE);
}

JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_getProviderList
	(JNIEnv *env, jobject self)
{
	jclass       cls = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Provider");
	jobjectArray providers;
	int          module, count = 0;

	if (cls == NULL)
		return NULL;
	for (module = 0; module < AR_MAX_MODULES; module++)
		if (ar_modules[module].fl != NULL)
			count++;
	providers = (*env)->NewObjectArray(env, count, cls, NULL);
	for (module = 0, count = 0; providers != NULL && module < AR_MAX_MODULES; module++)
		if (ar_modules[module].fl != NULL) {
			jobject provider = ar_newProvider(env, self, module);

			if (provider == NULL)
				return NULL;
			(*env)->SetObjectArrayElement(env, providers, count++, provider);
		}
	return providers;
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_bind
	(JNIEnv *env, jobject self, jstring libraryName)
{
	char    *name = ar_utf(env, libraryName);
	int      module;
	jobjectArray slots;

	if (name == NULL)
		{
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	module = ar_addModule(env, name, NULL);
	free(name);
	if (module < 0)
		return NULL;
	slots = ar_slotArray(env, self, module, CK_FALSE);
	if (slots == NULL || (*env)->GetArrayLength(env, slots) == 0)
		return NULL;
	return (*env)->GetObjectArrayElement(env, slots, 0);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_unbind
	(JNIEnv *env, jobject self, jobject slot)
{
	AR_Slot *entry = ar_slotOf(env, slot);
	int      module;

	if (entry == NULL)
		return;
	module = entry->module;
	if (module == 0) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return;
	}
	ar_releaseNotify(env, ar_modules[module].fl, -1, NULL);
	ar_removeModule(module);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_passToProvider
	(JNIEnv *env, jobject self, jstring command, jobject provider, jobject slot, jobject session,
	 jobjectArray objects, jbyteArray data)
{
	/* Provider commands belong to the vendor's module; a standard PKCS#11 module has none. */
	if (provider == NULL)
		ar_throw(env, CKR_ARGUMENTS_BAD);
	else
		ar_throw(env, CKR_FUNCTION_NOT_SUPPORTED);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_waitForSlotEvent
	(JNIEnv *env, jobject self, jboolean blocking)
{
	CK_SLOT_ID id;
	CK_RV      rv;
	int        index;

	if (ar_modules[0].fl == NULL)
		{
		ar_throw(env, CKR_CRYPTOKI_NOT_INITIALIZED);
		return NULL;
	}
	rv = ar_modules[0].fl->C_WaitForSlotEvent(blocking ? 0 : CKF_DONT_BLOCK, &id, NULL);
	if (rv == CKR_NO_EVENT || ar_failed(env, rv))
		return NULL;
	index = ar_slotIndex(0, id);
	if (index < 0)
		{
		ar_throw(env, CKR_HOST_MEMORY);
		return NULL;
	}
	return ar_newSlot(env, self, index);
}

/*
 * Marks every event of events[] whose slot is (module, id).
 */
static void ar_markEvent(JNIEnv *env, jobjectArray events, int module, CK_SLOT_ID id)
{
	jsize i, count = (*env)->GetArrayLength(env, events);

	for (i = 0; i < count; i++) {
		jobject  event = (*env)->GetObjectArrayElement(env, events, i);
		jclass   cls = (*env)->GetObjectClass(env, event);
		jobject  slot = (*env)->CallObjectMethod(env, event,
			(*env)->GetMethodID(env, cls, "getSlot", "()L" AR_PKG "AR_JPKCS11Slot;"));
		AR_Slot *entry = ar_slotOf(env, slot);

		if (entry == NULL)
			return;
		if (entry->module == module && entry->id == id)
			(*env)->CallVoidMethod(env, event, (*env)->GetMethodID(env, cls, "setEvent", "(Z)V"), JNI_TRUE);
		(*env)->DeleteLocalRef(env, slot);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, event);
	}
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11_waitForSlotEventExt
	(JNIEnv *env, jobject self, jobjectArray events, jboolean dontBlock, jint timeout)
{
	/*
	 * The flag follows AR_JPKCS11.AR_JPKCS11_FLG_WAIT_BLOCKING (false) and
	 * AR_JPKCS11_FLG_WAIT_DONT_BLOCK (true); without blocking the modules are polled until the
	 * timeout in ms has passed, then NO_EVENT is thrown.
	 */
	long long  start = ar_millis();
	CK_SLOT_ID id;
	CK_RV      rv;
	int        module, found = 0;

	if (events == NULL) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return;
	}
	while (1) {
		for (module = 0; module < AR_MAX_MODULES; module++) {
			if (ar_modules[module].fl == NULL)
				continue;
			rv = ar_modules[module].fl->C_WaitForSlotEvent(dontBlock || found ? CKF_DONT_BLOCK : 0, &id, NULL);
			for (; rv == CKR_OK; found = 1) {
				ar_markEvent(env, events, module, id);
				if ((*env)->ExceptionCheck(env))
					return;
				rv = ar_modules[module].fl->C_WaitForSlotEvent(CKF_DONT_BLOCK, &id, NULL);
			}
			if (rv != CKR_NO_EVENT) {
				ar_throw(env, rv);
				return;
			}
		}
		if (found)
			return;
		if (dontBlock && ar_millis() - start >= timeout) {
			ar_throw(env, CKR_NO_EVENT);
			return;
		}
		ar_pause();
	}
}
