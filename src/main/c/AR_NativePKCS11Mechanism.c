/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism.
 */
#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11Mechanism.h"

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Mechanism_getInfo_1Ex
	(JNIEnv *env, jobject self)
{
	jclass            base = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Mechanism");
	AR_Slot          *slot;
	CK_MECHANISM_INFO info = {0, 0, 0};
	CK_MECHANISM_TYPE type;

	if (base == NULL)
		return NULL;
	slot = ar_slotEntry(env, (*env)->GetIntField(env, self, (*env)->GetFieldID(env, base, "slotID", "I")));
	if (slot == NULL)
		return NULL;
	type = ar_toUlong((*env)->GetIntField(env, self, (*env)->GetFieldID(env, base, "type", "I")));
	if (ar_failed(env, ar_modules[slot->module].fl->C_GetMechanismInfo(slot->id, type, &info)))
		return NULL;
	return ar_newObjectOf(env, AR_PKG "AR_JPKCS11MechanismInfo", "(III)V",
		ar_toJint(info.ulMinKeySize), ar_toJint(info.ulMaxKeySize), ar_toJint(info.flags));
}
