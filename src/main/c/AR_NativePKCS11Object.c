/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11Object: destroy, size and attributes.
 */
#include <stdlib.h>

#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11Object.h"

/*
 * The session (module functions and handle) and the handle of an object.
 */
static int ar_objectOf(JNIEnv *env, jobject self, AR_Session *s, CK_OBJECT_HANDLE *h)
{
	jclass cls = (*env)->GetObjectClass(env, self);

	if (!ar_session(env, (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, cls, "session", "L" AR_NATIVE_PKG "AR_NativePKCS11Session;")), s))
		return 0;
	*h = ar_objectHandle(env, self);
	return 1;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Object_destroy
	(JNIEnv *env, jobject self)
{
	AR_Session       s;
	CK_OBJECT_HANDLE h;

	if (ar_objectOf(env, self, &s, &h))
		ar_failed(env, s.fl->C_DestroyObject(s.h, h));
}

JNIEXPORT jint JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Object_getSize
	(JNIEnv *env, jobject self)
{
	AR_Session       s;
	CK_OBJECT_HANDLE h;
	CK_ULONG         size = 0;

	if (!ar_objectOf(env, self, &s, &h) || ar_failed(env, s.fl->C_GetObjectSize(s.h, h, &size)))
		return 0;
	return ar_toJint(size);
}

static int ar_attributeRefused(CK_RV rv)
{
	return rv == CKR_OK || rv == CKR_ATTRIBUTE_SENSITIVE || rv == CKR_ATTRIBUTE_TYPE_INVALID;
}

/*
 * Reads the values of every attribute the token gives; the refused ones are left unset and named,
 * with the token's code for each, in an AR_JPKCS11GetAttrException.
 */
JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Object_getAttributeValues
	(JNIEnv *env, jobject self, jobjectArray objAttributes)
{
	jclass           cls = (*env)->FindClass(env, AR_PKG "AR_JPKCS11ObjectAttribute");
	AR_Session       s;
	CK_OBJECT_HANDLE h;
	CK_ATTRIBUTE_PTR template;
	jint            *codes, *types;
	jsize            count, i, refused = 0;
	CK_RV            rv;

	if (cls == NULL || !ar_objectOf(env, self, &s, &h))
		return;
	if (objAttributes == NULL) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return;
	}
	count = (*env)->GetArrayLength(env, objAttributes);
	template = calloc(count + 1, sizeof(CK_ATTRIBUTE));
	codes = calloc(count + 1, sizeof(jint));
	types = calloc(count + 1, sizeof(jint));
	for (i = 0; i < count; i++) {
		jobject attribute = (*env)->GetObjectArrayElement(env, objAttributes, i);

		if (attribute == NULL) {
			ar_throw(env, CKR_ARGUMENTS_BAD);
			goto done;
		}
		template[i].type = ar_toUlong((*env)->GetIntField(env, attribute, (*env)->GetFieldID(env, cls, "type", "I")));
		(*env)->DeleteLocalRef(env, attribute);
	}

	rv = s.fl->C_GetAttributeValue(s.h, h, template, count);
	if (!ar_attributeRefused(rv)) {
		ar_throw(env, rv);
		goto done;
	}
	for (i = 0; i < count; i++)
		if (template[i].ulValueLen != CK_UNAVAILABLE_INFORMATION)
			template[i].pValue = malloc(template[i].ulValueLen + 1);
	rv = s.fl->C_GetAttributeValue(s.h, h, template, count);
	if (!ar_attributeRefused(rv)) {
		ar_throw(env, rv);
		goto done;
	}

	for (i = 0; i < count; i++) {
		jobject attribute = (*env)->GetObjectArrayElement(env, objAttributes, i);

		if (template[i].pValue != NULL && template[i].ulValueLen != CK_UNAVAILABLE_INFORMATION) {
			jobject value = ar_attrValue(env, template[i].type, template[i].pValue, template[i].ulValueLen);

			if ((*env)->ExceptionCheck(env))
				goto done;
			(*env)->SetObjectField(env, attribute, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/Object;"), value);
			(*env)->DeleteLocalRef(env, value);
		} else {
			CK_ATTRIBUTE one = { template[i].type, NULL, 0 };

			codes[refused] = ar_toJint(s.fl->C_GetAttributeValue(s.h, h, &one, 1));
			types[refused++] = ar_toJint(template[i].type);
		}
		(*env)->DeleteLocalRef(env, attribute);
	}

	if (refused > 0) {
		jintArray codeArray = (*env)->NewIntArray(env, refused);
		jintArray typeArray = (*env)->NewIntArray(env, refused);
		jobject   exception;

		(*env)->SetIntArrayRegion(env, codeArray, 0, refused, codes);
		(*env)->SetIntArrayRegion(env, typeArray, 0, refused, types);
		exception = ar_newObjectOf(env, AR_PKG "AR_JPKCS11GetAttrException", "([I[I)V", codeArray, typeArray);
		if (exception != NULL)
			(*env)->Throw(env, (jthrowable) exception);
	}
done:
	for (i = 0; i < count; i++)
		free(template[i].pValue);
	free(template);
	free(codes);
	free(types);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Object_setAttributeValues
	(JNIEnv *env, jobject self, jobjectArray objAttributes)
{
	AR_Session       s;
	CK_OBJECT_HANDLE h;
	CK_ATTRIBUTE_PTR template;
	CK_ULONG         count;

	if (!ar_objectOf(env, self, &s, &h))
		return;
	template = ar_template(env, objAttributes, &count);
	if (template == NULL)
		return;
	ar_failed(env, s.fl->C_SetAttributeValue(s.h, h, template, count));
	ar_freeTemplate(template, count);
}
