/*
 * ar_jpk11: shared part of the JNI library (see ar_jpk11.h).
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "ar_jpk11.h"

JavaVM   *ar_vm = NULL;
AR_Module ar_modules[AR_MAX_MODULES];
AR_Slot   ar_slots[AR_MAX_SLOTS];
int       ar_slotCount = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	ar_vm = vm;
	return JNI_VERSION_1_6;
}

/*
 * The JNIEnv of the calling thread, attaching it to the VM when the module calls from a thread
 * of its own.
 */
JNIEnv *ar_env(void)
{
	JNIEnv *env = NULL;

	if ((*ar_vm)->GetEnv(ar_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED)
		(*ar_vm)->AttachCurrentThreadAsDaemon(ar_vm, (void **) &env, NULL);
	return env;
}

long long ar_millis(void)
{
	struct timespec now;

	clock_gettime(CLOCK_MONOTONIC, &now);
	return (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

/*
 * The pause between two polls of a module for slot events.
 */
void ar_pause(void)
{
	struct timespec pause = { 0, 10000000 };

	nanosleep(&pause, NULL);
}

/*
 * Throws new AR_JPKCS11Exception((int) rv). Returns 0 so callers can return it.
 */
jint ar_throw(JNIEnv *env, CK_RV rv)
{
	jobject exception = ar_newObjectOf(env, AR_PKG "AR_JPKCS11Exception", "(I)V", ar_toJint(rv));

	if (exception != NULL)
		(*env)->Throw(env, (jthrowable) exception);
	return 0;
}

/*
 * True (and the exception thrown) when rv is not CKR_OK.
 */
int ar_failed(JNIEnv *env, CK_RV rv)
{
	if (rv == CKR_OK)
		return 0;
	ar_throw(env, rv);
	return 1;
}

jint ar_toJint(CK_ULONG value)
{
	if (value == CK_UNAVAILABLE_INFORMATION)
		return -1;
	return (jint) (unsigned int) value;
}

CK_ULONG ar_toUlong(jint value)
{
	if (value == -1)
		return CK_UNAVAILABLE_INFORMATION;
	return (CK_ULONG) (unsigned int) value;
}

jshort ar_version(CK_VERSION version)
{
	return (jshort) ((version.major << 8) | version.minor);
}

/*
 * A Java String from UTF-8 bytes.
 */
jstring ar_string(JNIEnv *env, const CK_BYTE *text, CK_ULONG length)
{
	jbyteArray bytes = ar_newBytes(env, (CK_BYTE_PTR) text, length);
	jstring    charset;

	if (bytes == NULL)
		return NULL;
	charset = (*env)->NewStringUTF(env, "UTF-8");
	return (jstring) ar_newObjectOf(env, "java/lang/String", "([BLjava/lang/String;)V", bytes, charset);
}

/*
 * A blank-padded fixed field as a trimmed Java String.
 */
jstring ar_blankPadded(JNIEnv *env, const CK_UTF8CHAR *text, int length)
{
	while (length > 0 && (text[length - 1] == ' ' || text[length - 1] == '\0'))
		length--;
	return ar_string(env, text, length);
}

/*
 * Copies a Java String into a fixed field, padding it with blanks.
 */
void ar_padBlank(JNIEnv *env, jstring text, CK_UTF8CHAR *field, int length)
{
	char *utf = ar_utf(env, text);
	int   used = 0;

	if (utf != NULL) {
		used = (int) strlen(utf);
		if (used > length)
			used = length;
		memcpy(field, utf, used);
		free(utf);
	}
	memset(field + used, ' ', length - used);
}

/*
 * A malloc'ed, NUL-terminated UTF-8 copy of a Java String, or NULL for null.
 */
char *ar_utf(JNIEnv *env, jstring text)
{
	jclass     cls;
	jbyteArray bytes;
	jsize      size;
	char      *copy;

	if (text == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, text);
	bytes = (jbyteArray) (*env)->CallObjectMethod(env, text,
		(*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
	if (bytes == NULL)
		return NULL;
	size = (*env)->GetArrayLength(env, bytes);
	copy = malloc(size + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *) copy);
	copy[size] = '\0';
	return copy;
}

jobject ar_newObjectOf(JNIEnv *env, const char *className, const char *signature, ...)
{
	jclass    cls = (*env)->FindClass(env, className);
	jmethodID constructor;
	jobject   object;
	va_list   args;

	if (cls == NULL)
		return NULL;
	constructor = (*env)->GetMethodID(env, cls, "<init>", signature);
	if (constructor == NULL)
		return NULL;
	va_start(args, signature);
	object = (*env)->NewObjectV(env, cls, constructor, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, cls);
	return object;
}

/*
 * Loads a PKCS#11 module ("name" as given when it holds a '/', else lib<name>.so), gets its
 * function list and initializes it. Returns its index in the module table, or -1 with an
 * exception thrown.
 */
int ar_addModule(JNIEnv *env, const char *name, CK_C_INITIALIZE_ARGS_PTR args)
{
	char                path[4096];
	int                 module;
	void               *lib;
	CK_C_GetFunctionList getFunctionList;
	CK_FUNCTION_LIST_PTR fl;
	CK_RV               rv;

	for (module = 0; module < AR_MAX_MODULES && ar_modules[module].lib != NULL; module++)
		;
	if (module == AR_MAX_MODULES) {
		ar_throw(env, CKR_HOST_MEMORY);
		return -1;
	}

	if (strchr(name, '/') != NULL)
		snprintf(path, sizeof(path), "%s", name);
	else
		snprintf(path, sizeof(path), "lib%s.so", name);

	lib = dlopen(path, RTLD_NOW | RTLD_LOCAL);
	if (lib == NULL) {
		ar_throw(env, CKR_GENERAL_ERROR);
		return -1;
	}
	getFunctionList = (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList");
	if (getFunctionList == NULL) {
		dlclose(lib);
		ar_throw(env, CKR_GENERAL_ERROR);
		return -1;
	}
	rv = getFunctionList(&fl);
	if (rv == CKR_OK)
		rv = fl->C_Initialize(args);
	if (ar_failed(env, rv)) {
		dlclose(lib);
		return -1;
	}
	ar_modules[module].lib = lib;
	ar_modules[module].fl = fl;
	return module;
}

/*
 * Finalizes and unloads a module; its slot entries stay in the table, marked unusable, so that
 * every other slot keeps its index.
 */
void ar_removeModule(int module)
{
	int slot, message;

	if (ar_modules[module].lib == NULL)
		return;
	ar_modules[module].fl->C_Finalize(NULL);
	dlclose(ar_modules[module].lib);
	ar_modules[module].lib = NULL;
	ar_modules[module].fl = NULL;
	for (slot = 0; slot < ar_slotCount; slot++)
		if (ar_slots[slot].module == module) {
			ar_slots[slot].module = -1;
			for (message = 0; message < AR_MAX_MESSAGES; message++) {
				free(ar_slots[slot].messages[message]);
				ar_slots[slot].messages[message] = NULL;
			}
		}
}

/*
 * The table index of (module, id), entered when it is new; -1 when the table is full.
 */
int ar_slotIndex(int module, CK_SLOT_ID id)
{
	int index;

	for (index = 0; index < ar_slotCount; index++)
		if (ar_slots[index].module == module && ar_slots[index].id == id)
			return index;
	if (ar_slotCount == AR_MAX_SLOTS)
		return -1;
	memset(&ar_slots[ar_slotCount], 0, sizeof(AR_Slot));
	ar_slots[ar_slotCount].module = module;
	ar_slots[ar_slotCount].id = id;
	return ar_slotCount++;
}

AR_Slot *ar_slotEntry(JNIEnv *env, jint index)
{
	if (index < 0 || index >= ar_slotCount || ar_slots[index].module < 0) {
		ar_throw(env, CKR_SLOT_ID_INVALID);
		return NULL;
	}
	return &ar_slots[index];
}

AR_Slot *ar_slotOf(JNIEnv *env, jobject slot)
{
	jclass   cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Slot");
	jfieldID slotID;

	if (cls == NULL)
		return NULL;
	if (slot == NULL || !(*env)->IsInstanceOf(env, slot, cls)) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	slotID = (*env)->GetFieldID(env, cls, "slotID", "I");
	return ar_slotEntry(env, (*env)->GetIntField(env, slot, slotID));
}

jobject ar_newSlot(JNIEnv *env, jobject pkcs11, int index)
{
	return ar_newObjectOf(env, AR_NATIVE_PKG "AR_NativePKCS11Slot",
		"(L" AR_NATIVE_PKG "AR_NativePKCS11;I)V", pkcs11, index);
}

/*
 * The slots of one module (or of every loaded module when module is -1) as AR_JPKCS11Slot[].
 */
jobjectArray ar_slotArray(JNIEnv *env, jobject pkcs11, int module, CK_BBOOL tokenPresent)
{
	CK_SLOT_ID   ids[AR_MAX_SLOTS];
	int          modules[AR_MAX_SLOTS];
	CK_ULONG     count = 0, n, i;
	int          m;
	jclass       cls;
	jobjectArray slots;

	for (m = 0; m < AR_MAX_MODULES; m++) {
		if (ar_modules[m].fl == NULL || (module >= 0 && m != module))
			continue;
		if (ar_failed(env, ar_modules[m].fl->C_GetSlotList(tokenPresent, NULL, &n)))
			return NULL;
		if (n > AR_MAX_SLOTS - count)
			n = AR_MAX_SLOTS - count;
		if (ar_failed(env, ar_modules[m].fl->C_GetSlotList(tokenPresent, ids + count, &n)))
			return NULL;
		for (i = count; i < count + n; i++)
			modules[i] = m;
		count += n;
	}

	cls = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Slot");
	if (cls == NULL)
		return NULL;
	slots = (*env)->NewObjectArray(env, (jsize) count, cls, NULL);
	for (i = 0; slots != NULL && i < count; i++) {
		int     index = ar_slotIndex(modules[i], ids[i]);
		jobject slot;

		if (index < 0) {
			ar_throw(env, CKR_HOST_MEMORY);
			return NULL;
		}
		slot = ar_newSlot(env, pkcs11, index);
		if (slot == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, slots, (jsize) i, slot);
		(*env)->DeleteLocalRef(env, slot);
	}
	return slots;
}

jobject ar_newInfo(JNIEnv *env, CK_INFO *info)
{
	jstring manufacturer = ar_blankPadded(env, info->manufacturerID, sizeof(info->manufacturerID));
	jstring description = ar_blankPadded(env, info->libraryDescription, sizeof(info->libraryDescription));

	if (manufacturer == NULL || description == NULL)
		return NULL;
	return ar_newObjectOf(env, AR_PKG "AR_JPKCS11Info", "(SLjava/lang/String;ILjava/lang/String;S)V",
		ar_version(info->cryptokiVersion), manufacturer, ar_toJint(info->flags), description,
		ar_version(info->libraryVersion));
}

jobject ar_newProvider(JNIEnv *env, jobject pkcs11, int module)
{
	/* Every module is a file form PKCS#11 provider: AR_JPKCS11Provider.PROVIDER_TYPE_PKCS11. */
	return ar_newObjectOf(env, AR_NATIVE_PKG "AR_NativePKCS11Provider",
		"(L" AR_NATIVE_PKG "AR_NativePKCS11;II)V", pkcs11, module, 1);
}

/*
 * Fills s from an AR_NativePKCS11Session; 0 with an exception thrown when that fails.
 */
int ar_session(JNIEnv *env, jobject session, AR_Session *s)
{
	jclass   cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Session");
	AR_Slot *slot;

	if (cls == NULL)
		return 0;
	if (session == NULL || !(*env)->IsInstanceOf(env, session, cls)) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return 0;
	}
	s->slot = (*env)->GetObjectField(env, session,
		(*env)->GetFieldID(env, cls, "slot", "L" AR_NATIVE_PKG "AR_NativePKCS11Slot;"));
	s->h = ar_toUlong((*env)->GetIntField(env, session, (*env)->GetFieldID(env, cls, "hSession", "I")));
	slot = ar_slotOf(env, s->slot);
	if (slot == NULL)
		return 0;
	s->fl = ar_modules[slot->module].fl;
	return 1;
}

jobject ar_newSession(JNIEnv *env, jobject slot, CK_SESSION_HANDLE h)
{
	return ar_newObjectOf(env, AR_NATIVE_PKG "AR_NativePKCS11Session",
		"(L" AR_NATIVE_PKG "AR_NativePKCS11Slot;I)V", slot, ar_toJint(h));
}

/*
 * The handle of an AR_NativePKCS11Object; CK_INVALID_HANDLE for null, which the module refuses.
 */
CK_OBJECT_HANDLE ar_objectHandle(JNIEnv *env, jobject object)
{
	jclass cls;

	if (object == NULL)
		return CK_INVALID_HANDLE;
	cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Object");
	if (cls == NULL || !(*env)->IsInstanceOf(env, object, cls))
		return CK_INVALID_HANDLE;
	return ar_toUlong((*env)->GetIntField(env, object, (*env)->GetFieldID(env, cls, "hObject", "I")));
}

jobject ar_newObject(JNIEnv *env, jobject session, CK_OBJECT_HANDLE h)
{
	return ar_newObjectOf(env, AR_NATIVE_PKG "AR_NativePKCS11Object",
		"(L" AR_NATIVE_PKG "AR_NativePKCS11Session;I)V", session, ar_toJint(h));
}

static int ar_isA(JNIEnv *env, jobject object, const char *className)
{
	jclass cls = (*env)->FindClass(env, className);
	int    is = cls != NULL && (*env)->IsInstanceOf(env, object, cls);

	(*env)->DeleteLocalRef(env, cls);
	return is;
}

static jint ar_callInt(JNIEnv *env, jobject object, const char *method)
{
	jclass cls = (*env)->GetObjectClass(env, object);

	return (*env)->CallIntMethod(env, object, (*env)->GetMethodID(env, cls, method, "()I"));
}

/*
 * Unsigned big-endian bytes of a BigInteger, without the leading zero byte of its sign.
 */
static CK_BYTE_PTR ar_bigInteger(JNIEnv *env, jobject value, CK_ULONG *length)
{
	jclass     cls = (*env)->GetObjectClass(env, value);
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, value,
		(*env)->GetMethodID(env, cls, "toByteArray", "()[B"));
	jint        size, skip = 0;
	CK_BYTE_PTR data;

	if (bytes == NULL)
		return NULL;
	size = (*env)->GetArrayLength(env, bytes);
	data = ar_bytes(env, bytes, 0, size);
	if (data != NULL && size > 1 && data[0] == 0)
		skip = 1;
	if (skip)
		memmove(data, data + 1, size - 1);
	*length = size - skip;
	return data;
}

/*
 * Converts one Java attribute value by its runtime class into pValue/ulValueLen.
 */
static int ar_attrFromJava(JNIEnv *env, jobject value, CK_ATTRIBUTE_PTR attribute)
{
	jclass cls;

	attribute->pValue = NULL;
	attribute->ulValueLen = 0;
	if (value == NULL)
		return 1;
	if (ar_isA(env, value, "java/lang/Integer")) {
		CK_ULONG *number = malloc(sizeof(CK_ULONG));

		*number = ar_toUlong(ar_callInt(env, value, "intValue"));
		attribute->pValue = number;
		attribute->ulValueLen = sizeof(CK_ULONG);
	} else if (ar_isA(env, value, "java/lang/Boolean")) {
		CK_BBOOL *flag = malloc(sizeof(CK_BBOOL));

		cls = (*env)->GetObjectClass(env, value);
		*flag = (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, cls, "booleanValue", "()Z"))
			? CK_TRUE : CK_FALSE;
		attribute->pValue = flag;
		attribute->ulValueLen = sizeof(CK_BBOOL);
	} else if (ar_isA(env, value, "java/lang/String")) {
		attribute->pValue = ar_utf(env, (jstring) value);
		if (attribute->pValue == NULL)
			return 0;
		attribute->ulValueLen = strlen(attribute->pValue);
	} else if (ar_isA(env, value, "[B")) {
		attribute->ulValueLen = (*env)->GetArrayLength(env, (jbyteArray) value);
		attribute->pValue = ar_bytes(env, (jbyteArray) value, 0, (jint) attribute->ulValueLen);
	} else if (ar_isA(env, value, "[Ljava/lang/Byte;")) {
		jsize       size = (*env)->GetArrayLength(env, (jobjectArray) value), i;
		CK_BYTE_PTR data = malloc(size > 0 ? size : 1);

		for (i = 0; i < size; i++) {
			jobject element = (*env)->GetObjectArrayElement(env, (jobjectArray) value, i);

			cls = (*env)->GetObjectClass(env, element);
			data[i] = (CK_BYTE) (*env)->CallByteMethod(env, element,
				(*env)->GetMethodID(env, cls, "byteValue", "()B"));
			(*env)->DeleteLocalRef(env, element);
			(*env)->DeleteLocalRef(env, cls);
		}
		attribute->pValue = data;
		attribute->ulValueLen = size;
	} else if (ar_isA(env, value, "java/math/BigInteger")) {
		attribute->pValue = ar_bigInteger(env, value, &attribute->ulValueLen);
	} else if (ar_isA(env, value, "java/util/Date")) {
		char date[40];

		snprintf(date, sizeof(date), "%04d%02d%02d", ar_callInt(env, value, "getYear") + 1900,
			ar_callInt(env, value, "getMonth") + 1, ar_callInt(env, value, "getDate"));
		attribute->pValue = malloc(sizeof(CK_DATE));
		memcpy(attribute->pValue, date, sizeof(CK_DATE));
		attribute->ulValueLen = sizeof(CK_DATE);
	} else {
		ar_throw(env, CKR_ATTRIBUTE_VALUE_INVALID);
		return 0;
	}
	return !(*env)->ExceptionCheck(env);
}

/*
 * A template from AR_JPKCS11ObjectAttribute[]: types, and values converted by their runtime class
 * (a null value gives a null pValue). NULL with an exception thrown on failure.
 */
CK_ATTRIBUTE_PTR ar_template(JNIEnv *env, jobjectArray attributes, CK_ULONG *count)
{
	jclass           cls = (*env)->FindClass(env, AR_PKG "AR_JPKCS11ObjectAttribute");
	jfieldID         type, value;
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         i;

	if (cls == NULL)
		return NULL;
	*count = attributes == NULL ? 0 : (*env)->GetArrayLength(env, attributes);
	type = (*env)->GetFieldID(env, cls, "type", "I");
	value = (*env)->GetFieldID(env, cls, "value", "Ljava/lang/Object;");
	template = calloc(*count + 1, sizeof(CK_ATTRIBUTE));
	for (i = 0; i < *count; i++) {
		jobject attribute = (*env)->GetObjectArrayElement(env, attributes, (jsize) i);
		jobject attributeValue;

		if (attribute == NULL) {
			ar_freeTemplate(template, i);
			ar_throw(env, CKR_ARGUMENTS_BAD);
			return NULL;
		}
		template[i].type = ar_toUlong((*env)->GetIntField(env, attribute, type));
		attributeValue = (*env)->GetObjectField(env, attribute, value);
		if (!ar_attrFromJava(env, attributeValue, &template[i])) {
			ar_freeTemplate(template, i + 1);
			return NULL;
		}
		(*env)->DeleteLocalRef(env, attributeValue);
		(*env)->DeleteLocalRef(env, attribute);
	}
	return template;
}

void ar_freeTemplate(CK_ATTRIBUTE_PTR template, CK_ULONG count)
{
	CK_ULONG i;

	if (template == NULL)
		return;
	for (i = 0; i < count; i++)
		free(template[i].pValue);
	free(template);
}

static int ar_isClass(JNIEnv *env, jclass cls, const char *className)
{
	jclass other = (*env)->FindClass(env, className);
	int    same = (*env)->IsSameObject(env, cls, other);

	(*env)->DeleteLocalRef(env, other);
	return same;
}

/*
 * A value read from the token as the class AR_JPKCS11ObjectAttribute.attrTypeToClass(type) names;
 * Byte[] for an unlisted type. A zero-length value is "" for String attributes, null for others.
 */
jobject ar_attrValue(JNIEnv *env, CK_ATTRIBUTE_TYPE type, CK_BYTE_PTR value, CK_ULONG length)
{
	jclass    attributeClass = (*env)->FindClass(env, AR_PKG "AR_JPKCS11ObjectAttribute");
	jclass    cls, byteClass;
	jmethodID valueOf;
	jobjectArray bytes;
	CK_ULONG  i;

	if (attributeClass == NULL)
		return NULL;
	cls = (jclass) (*env)->CallStaticObjectMethod(env, attributeClass,
		(*env)->GetStaticMethodID(env, attributeClass, "attrTypeToClass", "(I)Ljava/lang/Class;"),
		ar_toJint(type));
	if ((*env)->ExceptionCheck(env))
		return NULL;

	if (cls != NULL && ar_isClass(env, cls, "java/lang/String"))
		return ar_string(env, value, length);
	if (length == 0)
		return NULL;
	if (cls != NULL && ar_isClass(env, cls, "java/lang/Integer"))
		return ar_newObjectOf(env, "java/lang/Integer", "(I)V", ar_toJint(*(CK_ULONG *) value));
	if (cls != NULL && ar_isClass(env, cls, "java/lang/Boolean"))
		return ar_newObjectOf(env, "java/lang/Boolean", "(Z)V", value[0] ? JNI_TRUE : JNI_FALSE);
	if (cls != NULL && ar_isClass(env, cls, "java/math/BigInteger"))
		return ar_newObjectOf(env, "java/math/BigInteger", "(I[B)V", 1, ar_newBytes(env, value, length));
	if (cls != NULL && ar_isClass(env, cls, "java/util/Date") && length >= sizeof(CK_DATE)) {
		char year[5] = { 0 }, month[3] = { 0 }, day[3] = { 0 };

		memcpy(year, value, 4);
		memcpy(month, value + 4, 2);
		memcpy(day, value + 6, 2);
		return ar_newObjectOf(env, "java/util/Date", "(III)V", atoi(year) - 1900, atoi(month) - 1, atoi(day));
	}

	byteClass = (*env)->FindClass(env, "java/lang/Byte");
	valueOf = (*env)->GetStaticMethodID(env, byteClass, "valueOf", "(B)Ljava/lang/Byte;");
	bytes = (*env)->NewObjectArray(env, (jsize) length, byteClass, NULL);
	for (i = 0; bytes != NULL && i < length; i++) {
		jobject element = (*env)->CallStaticObjectMethod(env, byteClass, valueOf, (jbyte) value[i]);

		(*env)->SetObjectArrayElement(env, bytes, (jsize) i, element);
		(*env)->DeleteLocalRef(env, element);
	}
	return bytes;
}

/*
 * The field of a mechanism's class with this name, or NULL when the class has none.
 */
static jfieldID ar_field(JNIEnv *env, jclass cls, const char *name, const char *signature)
{
	jfieldID field = (*env)->GetFieldID(env, cls, name, signature);

	if (field == NULL)
		(*env)->ExceptionClear(env);
	return field;
}

static void *ar_ulong(CK_ULONG value, CK_ULONG *length)
{
	CK_ULONG *parameter = malloc(sizeof(CK_ULONG));

	*parameter = value;
	*length = sizeof(CK_ULONG);
	return parameter;
}

/*
 * Fills m from an AR_JPKCS11Mechanism: its type, and its parameter from the public fields of its
 * class (iv, data, publicKey, key, position, outputLen, effectiveBits), else mech_params.
 */
int ar_mechanism(JNIEnv *env, jobject mechanism, CK_MECHANISM_PTR m)
{
	jclass     base = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Mechanism");
	jclass     cls;
	jfieldID   field, iv, outputLen;
	jobject    value;

	memset(m, 0, sizeof(CK_MECHANISM));
	if (base == NULL)
		return 0;
	if (mechanism == NULL) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return 0;
	}
	m->mechanism = ar_toUlong((*env)->GetIntField(env, mechanism, (*env)->GetFieldID(env, base, "type", "I")));
	cls = (*env)->GetObjectClass(env, mechanism);
	iv = ar_field(env, cls, "iv", "[B");
	outputLen = ar_field(env, cls, "outputLen", "I");

	if ((field = ar_field(env, cls, "effectiveBits", "I")) != NULL) {
		CK_ULONG bits = ar_toUlong((*env)->GetIntField(env, mechanism, field));

		if (iv != NULL) {
			CK_RC2_CBC_PARAMS *rc2 = calloc(1, sizeof(CK_RC2_CBC_PARAMS));
			jbyteArray         ivBytes = (jbyteArray) (*env)->GetObjectField(env, mechanism, iv);

			rc2->ulEffectiveBits = bits;
			if (ivBytes != NULL) {
				jsize size = (*env)->GetArrayLength(env, ivBytes);

				(*env)->GetByteArrayRegion(env, ivBytes, 0, size < 8 ? size : 8, (jbyte *) rc2->iv);
			}
			m->pParameter = rc2;
			m->ulParameterLen = sizeof(CK_RC2_CBC_PARAMS);
		} else if (outputLen != NULL) {
			CK_RC2_MAC_GENERAL_PARAMS *rc2 = calloc(1, sizeof(CK_RC2_MAC_GENERAL_PARAMS));

			rc2->ulEffectiveBits = bits;
			rc2->ulMacLength = ar_toUlong((*env)->GetIntField(env, mechanism, outputLen));
			m->pParameter = rc2;
			m->ulParameterLen = sizeof(CK_RC2_MAC_GENERAL_PARAMS);
		} else
			m->pParameter = ar_ulong(bits, &m->ulParameterLen);
		return 1;
	}
	if (iv != NULL && (value = (*env)->GetObjectField(env, mechanism, iv)) != NULL) {
		m->ulParameterLen = (*env)->GetArrayLength(env, (jbyteArray) value);
		m->pParameter = ar_bytes(env, (jbyteArray) value, 0, (jint) m->ulParameterLen);
		return 1;
	}
	if ((field = ar_field(env, cls, "data", "[B")) != NULL
		&& (value = (*env)->GetObjectField(env, mechanism, field)) != NULL) {
		jsize                          size = (*env)->GetArrayLength(env, (jbyteArray) value);
		CK_KEY_DERIVATION_STRING_DATA *data = malloc(sizeof(CK_KEY_DERIVATION_STRING_DATA) + size);

		data->pData = (CK_BYTE_PTR) (data + 1);
		data->ulLen = size;
		(*env)->GetByteArrayRegion(env, (jbyteArray) value, 0, size, (jbyte *) data->pData);
		m->pParameter = data;
		m->ulParameterLen = sizeof(CK_KEY_DERIVATION_STRING_DATA);
		return 1;
	}
	if ((field = ar_field(env, cls, "publicKey", "Ljava/math/BigInteger;")) != NULL
		&& (value = (*env)->GetObjectField(env, mechanism, field)) != NULL) {
		m->pParameter = ar_bigInteger(env, value, &m->ulParameterLen);
		return m->pParameter != NULL;
	}
	if ((field = ar_field(env, cls, "key", "L" AR_PKG "AR_JPKCS11Object;")) != NULL
		&& (value = (*env)->GetObjectField(env, mechanism, field)) != NULL) {
		m->pParameter = ar_ulong(ar_objectHandle(env, value), &m->ulParameterLen);
		return 1;
	}
	if ((field = ar_field(env, cls, "position", "I")) != NULL) {
		m->pParameter = ar_ulong(ar_toUlong((*env)->GetIntField(env, mechanism, field)), &m->ulParameterLen);
		return 1;
	}
	if (outputLen != NULL) {
		m->pParameter = ar_ulong(ar_toUlong((*env)->GetIntField(env, mechanism, outputLen)), &m->ulParameterLen);
		return 1;
	}
	value = (*env)->GetObjectField(env, mechanism, (*env)->GetFieldID(env, base, "mech_params", "[B"));
	if (value != NULL) {
		m->ulParameterLen = (*env)->GetArrayLength(env, (jbyteArray) value);
		m->pParameter = ar_bytes(env, (jbyteArray) value, 0, (jint) m->ulParameterLen);
	}
	return 1;
}

void ar_freeMechanism(CK_MECHANISM_PTR m)
{
	free(m->pParameter);
	m->pParameter = NULL;
}

/*
 * A malloc'ed copy of array[offset .. offset+length-1]; NULL with an exception thrown when the
 * array is null or the range lies outside it.
 */
CK_BYTE_PTR ar_bytes(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
	CK_BYTE_PTR data;

	if (array == NULL || length < 0) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	data = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *) data);
	if ((*env)->ExceptionCheck(env)) {
		free(data);
		return NULL;
	}
	return data;
}

jbyteArray ar_newBytes(JNIEnv *env, CK_BYTE_PTR data, CK_ULONG length)
{
	jbyteArray array = (*env)->NewByteArray(env, (jsize) length);

	if (array != NULL && length > 0)
		(*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (jbyte *) data);
	return array;
}
