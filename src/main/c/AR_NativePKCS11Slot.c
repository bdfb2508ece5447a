/*
 * Natives of COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot: slot and token info, mechanisms,
 * token initialization, sessions with their notifications, the slot's provider, prompt messages,
 * the password prompt and slot events.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "ar_jpk11.h"
#include "COM_landevan_jpkcs11_Native_AR_NativePKCS11Slot.h"

#define AR_REASON_LOGIN        1
#define AR_REASON_NEW_PWD      2
#define AR_REASON_CNG_PWD      3
#define AR_HEADER              20
#define AR_MSG_NEW_NOT_IDENT   204

/* What a session opened with an AR_JPKCS11Notifyable hands to the module's Notify callback. */
typedef struct AR_Notify
{
	struct AR_Notify    *next;
	CK_FUNCTION_LIST_PTR fl;
	int                  slot;
	jobject              notifyable;
	jobject              application;
	jobject              session;
} AR_Notify;

static AR_Notify      *ar_notifies = NULL;
static pthread_mutex_t ar_notifiesLock = PTHREAD_MUTEX_INITIALIZER;

static CK_RV ar_notify(CK_SESSION_HANDLE h, CK_NOTIFICATION event, CK_VOID_PTR application)
{
	AR_Notify *notify = (AR_Notify *) application;
	JNIEnv    *env = ar_env();
	jclass     cls;

	if (env == NULL || notify->session == NULL)
		return CKR_OK;
	cls = (*env)->GetObjectClass(env, notify->notifyable);
	(*env)->CallVoidMethod(env, notify->notifyable,
		(*env)->GetMethodID(env, cls, "notify", "(L" AR_PKG "AR_JPKCS11Session;ILjava/lang/Object;)V"),
		notify->session, ar_toJint(event), notify->application);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return CKR_OK;
}

/*
 * Frees the notification records of closed sessions: fl NULL, slot -1 and session NULL match any.
 */
void ar_releaseNotify(JNIEnv *env, CK_FUNCTION_LIST_PTR fl, int slot, jobject session)
{
	AR_Notify **link = &ar_notifies;

	pthread_mutex_lock(&ar_notifiesLock);
	while (*link != NULL) {
		AR_Notify *notify = *link;

		if ((fl == NULL || notify->fl == fl) && (slot < 0 || notify->slot == slot)
			&& (session == NULL || (*env)->IsSameObject(env, notify->session, session))) {
			*link = notify->next;
			(*env)->DeleteGlobalRef(env, notify->notifyable);
			if (notify->application != NULL)
				(*env)->DeleteGlobalRef(env, notify->application);
			if (notify->session != NULL)
				(*env)->DeleteGlobalRef(env, notify->session);
			free(notify);
		} else
			link = &notify->next;
	}
	pthread_mutex_unlock(&ar_notifiesLock);
}

static jobject ar_pkcs11Of(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);

	return (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, cls, "pkcs11", "L" AR_NATIVE_PKG "AR_NativePKCS11;"));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_closeAllSessions
	(JNIEnv *env, jobject self)
{
	AR_Slot *slot = ar_slotOf(env, self);

	if (slot == NULL || ar_failed(env, ar_modules[slot->module].fl->C_CloseAllSessions(slot->id)))
		return;
	ar_releaseNotify(env, ar_modules[slot->module].fl, (int) (slot - ar_slots), NULL);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getInfo
	(JNIEnv *env, jobject self)
{
	AR_Slot     *slot = ar_slotOf(env, self);
	CK_SLOT_INFO info;
	jstring      description, manufacturer;

	if (slot == NULL || ar_failed(env, ar_modules[slot->module].fl->C_GetSlotInfo(slot->id, &info)))
		return NULL;
	description = ar_blankPadded(env, info.slotDescription, sizeof(info.slotDescription));
	manufacturer = ar_blankPadded(env, info.manufacturerID, sizeof(info.manufacturerID));
	return ar_newObjectOf(env, AR_PKG "AR_JPKCS11SlotInfo", "(Ljava/lang/String;Ljava/lang/String;ISS)V",
		description, manufacturer, ar_toJint(info.flags), ar_version(info.hardwareVersion),
		ar_version(info.firmwareVersion));
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getTokenInfo
	(JNIEnv *env, jobject self)
{
	AR_Slot      *slot = ar_slotOf(env, self);
	CK_TOKEN_INFO info;
	jstring       utcTime = NULL;

	if (slot == NULL || ar_failed(env, ar_modules[slot->module].fl->C_GetTokenInfo(slot->id, &info)))
		return NULL;
	if (info.flags & CKF_CLOCK_ON_TOKEN)
		utcTime = ar_blankPadded(env, info.utcTime, sizeof(info.utcTime));
	return ar_newObjectOf(env, AR_PKG "AR_JPKCS11TokenInfo",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIIIIIIISSLjava/lang/String;)V",
		ar_blankPadded(env, info.label, sizeof(info.label)),
		ar_blankPadded(env, info.manufacturerID, sizeof(info.manufacturerID)),
		ar_blankPadded(env, info.model, sizeof(info.model)),
		ar_blankPadded(env, info.serialNumber, sizeof(info.serialNumber)),
		ar_toJint(info.flags), ar_toJint(info.ulMaxSessionCount), ar_toJint(info.ulSessionCount),
		ar_toJint(info.ulMaxRwSessionCount), ar_toJint(info.ulRwSessionCount),
		ar_toJint(info.ulMaxPinLen), ar_toJint(info.ulMinPinLen),
		ar_toJint(info.ulTotalPublicMemory), ar_toJint(info.ulFreePublicMemory),
		ar_toJint(info.ulTotalPrivateMemory), ar_toJint(info.ulFreePrivateMemory),
		ar_version(info.hardwareVersion), ar_version(info.firmwareVersion), utcTime);
}

/*
 * A mechanism of this slot as COM.landevan.jpkcs11.<typeToString(type)> when that class exists,
 * else as AR_NativePKCS11Mechanism, with the slot's table index in its slotID.
 */
static jobject ar_newMechanism(JNIEnv *env, jint index, CK_MECHANISM_TYPE type, CK_MECHANISM_INFO *info)
{
	jclass      base = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Mechanism");
	jstring     name;
	const char *chars;
	char        className[256];
	jclass      cls;
	jmethodID   constructor = NULL;
	jobject     mechanismInfo, mechanism;

	name = (jstring) (*env)->CallStaticObjectMethod(env, base,
		(*env)->GetStaticMethodID(env, base, "typeToString", "(I)Ljava/lang/String;"), ar_toJint(type));
	if (name == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(className, sizeof(className), AR_PKG "%s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);

	cls = (*env)->FindClass(env, className);
	if (cls != NULL)
		constructor = (*env)->GetMethodID(env, cls, "<init>", "(IL" AR_PKG "AR_JPKCS11MechanismInfo;)V");
	if (constructor == NULL) {
		(*env)->ExceptionClear(env);
		cls = (*env)->FindClass(env, AR_NATIVE_PKG "AR_NativePKCS11Mechanism");
		constructor = (*env)->GetMethodID(env, cls, "<init>", "(IL" AR_PKG "AR_JPKCS11MechanismInfo;)V");
	}
	mechanismInfo = ar_newObjectOf(env, AR_PKG "AR_JPKCS11MechanismInfo", "(III)V",
		ar_toJint(info->ulMinKeySize), ar_toJint(info->ulMaxKeySize), ar_toJint(info->flags));
	if (mechanismInfo == NULL)
		return NULL;
	mechanism = (*env)->NewObject(env, cls, constructor, ar_toJint(type), mechanismInfo);
	if (mechanism != NULL)
		(*env)->SetIntField(env, mechanism, (*env)->GetFieldID(env, base, "slotID", "I"), index);
	return mechanism;
}

JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getMechanismList
	(JNIEnv *env, jobject self)
{
	AR_Slot             *slot = ar_slotOf(env, self);
	CK_FUNCTION_LIST_PTR fl;
	CK_MECHANISM_TYPE   *types;
	CK_ULONG             count = 0, i;
	jclass               cls;
	jobjectArray         mechanisms = NULL;

	if (slot == NULL)
		return NULL;
	fl = ar_modules[slot->module].fl;
	if (ar_failed(env, fl->C_GetMechanismList(slot->id, NULL, &count)))
		return NULL;
	types = calloc(count + 1, sizeof(CK_MECHANISM_TYPE));
	if (ar_failed(env, fl->C_GetMechanismList(slot->id, types, &count)))
		goto done;
	cls = (*env)->FindClass(env, AR_PKG "AR_JPKCS11Mechanism");
	mechanisms = (*env)->NewObjectArray(env, (jsize) count, cls, NULL);
	for (i = 0; mechanisms != NULL && i < count; i++) {
		CK_MECHANISM_INFO info = {0, 0, 0};
		jobject           mechanism;

		if (ar_failed(env, fl->C_GetMechanismInfo(slot->id, types[i], &info))) {
			mechanisms = NULL;
			break;
		}
		mechanism = ar_newMechanism(env, (jint) (slot - ar_slots), types[i], &info);
		if (mechanism == NULL) {
			mechanisms = NULL;
			break;
		}
		(*env)->SetObjectArrayElement(env, mechanisms, (jsize) i, mechanism);
		(*env)->DeleteLocalRef(env, mechanism);
	}
done:
	free(types);
	return mechanisms;
}

/*
 * The slot whose message table holds id; NULL with the exception thrown for an id outside it.
 */
static AR_Slot *ar_messageSlot(JNIEnv *env, jobject self, jint id)
{
	AR_Slot *slot = ar_slotOf(env, self);

	if (slot != NULL && (id < 0 || id >= AR_MAX_MESSAGES)) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	return slot;
}

JNIEXPORT jstring JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getMessage
	(JNIEnv *env, jobject self, jint type)
{
	AR_Slot *slot = ar_messageSlot(env, self, type);

	if (slot == NULL || slot->messages[type] == NULL)
		return NULL;
	return ar_string(env, (CK_BYTE *) slot->messages[type], strlen(slot->messages[type]));
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_setMessage
	(JNIEnv *env, jobject self, jint type, jstring message)
{
	AR_Slot *slot = ar_messageSlot(env, self, type);

	if (slot == NULL)
		return;
	free(slot->messages[type]);
	slot->messages[type] = ar_utf(env, message);
}

/*
 * Shows the message with this id on standard output, when it is set.
 */
static void ar_show(AR_Slot *slot, int id, const char *end)
{
	if (id >= 0 && id < AR_MAX_MESSAGES && slot->messages[id] != NULL)
		printf("%s%s", slot->messages[id], end);
	fflush(stdout);
}

/*
 * Prompts with message id and reads one line of at most size - 1 characters from standard input;
 * NULL at its end.
 */
static char *ar_ask(AR_Slot *slot, int id, int size)
{
	char *line = malloc(size > 0 ? size : 1);
	int   c, used = 0, start = 0, full = 0;

	ar_show(slot, id, "");
	while ((c = getchar()) != EOF && c != '\n') {
		if (c == '\r' || full)
			continue;
		if ((c & 0xC0) != 0x80)
			start = used;
		if (used < size - 1)
			line[used++] = (char) c;
		else {
			/* Full: a UTF-8 character that does not fit whole is left out. */
			used = (c & 0xC0) == 0x80 ? start : used;
			full = 1;
		}
	}
	if (c == EOF && used == 0) {
		free(line);
		return NULL;
	}
	line[used] = '\0';
	return line;
}

JNIEXPORT jobjectArray JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getPassword
	(JNIEnv *env, jobject self, jint reason, jint buffSize, jint idStart, jint retries)
{
	AR_Slot     *slot = ar_slotOf(env, self);
	char        *old = NULL, *first = NULL, *second = NULL;
	jobjectArray passwords = NULL;
	jclass       cls;
	int          attempt;
	CK_RV        rv = CKR_OK;

	if (slot == NULL)
		return NULL;
	if (reason < AR_REASON_LOGIN || reason > AR_REASON_CNG_PWD) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	ar_show(slot, AR_HEADER + reason, "\n");

	if (reason == AR_REASON_LOGIN || reason == AR_REASON_CNG_PWD) {
		old = ar_ask(slot, idStart, buffSize);
		if (old == NULL)
			rv = CKR_CANCEL;
	}
	for (attempt = 0; rv == CKR_OK && reason != AR_REASON_LOGIN; attempt++) {
		/* The prompts after idStart: initial PIN, new PIN, new PIN again. */
		first = ar_ask(slot, idStart + (reason == AR_REASON_NEW_PWD ? 1 : 2), buffSize);
		second = first == NULL ? NULL : ar_ask(slot, idStart + 3, buffSize);
		if (second == NULL)
			rv = CKR_CANCEL;
		else if (strcmp(first, second) == 0)
			break;
		else {
			ar_show(slot, AR_MSG_NEW_NOT_IDENT, "\n");
			if (attempt >= retries)
				rv = CKR_PIN_INVALID;
		}
		free(first);
		free(second);
		first = second = NULL;
	}

	if (!ar_failed(env, rv)) {
		cls = (*env)->FindClass(env, "java/lang/String");
		passwords = (*env)->NewObjectArray(env, reason == AR_REASON_CNG_PWD ? 2 : 1, cls, NULL);
		if (passwords != NULL && old != NULL)
			(*env)->SetObjectArrayElement(env, passwords, 0, ar_string(env, (CK_BYTE *) old, strlen(old)));
		if (passwords != NULL && first != NULL)
			(*env)->SetObjectArrayElement(env, passwords, reason == AR_REASON_CNG_PWD ? 1 : 0,
				ar_string(env, (CK_BYTE *) first, strlen(first)));
	}
	free(old);
	free(first);
	free(second);
	return passwords;
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_getSlotProvider
	(JNIEnv *env, jobject self, jint providerType)
{
	AR_Slot *slot = ar_slotOf(env, self);

	if (slot == NULL)
		return NULL;
	/* Every module is a PROVIDER_TYPE_PKCS11 provider. */
	if (providerType != 1) {
		ar_throw(env, CKR_ARGUMENTS_BAD);
		return NULL;
	}
	return ar_newProvider(env, ar_pkcs11Of(env, self), slot->module);
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_initToken
	(JNIEnv *env, jobject self, jstring soPIN, jstring label)
{
	AR_Slot    *slot = ar_slotOf(env, self);
	CK_UTF8CHAR tokenLabel[32];
	char       *pin;

	if (slot == NULL)
		return;
	ar_padBlank(env, label, tokenLabel, sizeof(tokenLabel));
	pin = ar_utf(env, soPIN);
	ar_failed(env, ar_modules[slot->module].fl->C_InitToken(slot->id, (CK_UTF8CHAR_PTR) pin,
		pin == NULL ? 0 : strlen(pin), tokenLabel));
	free(pin);
}

JNIEXPORT jobject JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_openSession
	(JNIEnv *env, jobject self, jint flags, jobject notifyable, jobject applicationData)
{
	AR_Slot          *slot = ar_slotOf(env, self);
	AR_Notify        *notify = NULL;
	CK_SESSION_HANDLE h;
	jobject           session;
	CK_RV             rv;

	if (slot == NULL)
		return NULL;
	if (notifyable != NULL) {
		notify = calloc(1, sizeof(AR_Notify));
		notify->fl = ar_modules[slot->module].fl;
		notify->slot = (int) (slot - ar_slots);
		notify->notifyable = (*env)->NewGlobalRef(env, notifyable);
		if (applicationData != NULL)
			notify->application = (*env)->NewGlobalRef(env, applicationData);
	}
	rv = ar_modules[slot->module].fl->C_OpenSession(slot->id, ar_toUlong(flags), notify,
		notify == NULL ? NULL : ar_notify, &h);
	if (rv != CKR_OK && notify != NULL) {
		(*env)->DeleteGlobalRef(env, notify->notifyable);
		if (notify->application != NULL)
			(*env)->DeleteGlobalRef(env, notify->application);
		free(notify);
	}
	if (ar_failed(env, rv))
		return NULL;
	session = ar_newSession(env, self, h);
	if (notify != NULL && session != NULL) {
		notify->session = (*env)->NewGlobalRef(env, session);
		pthread_mutex_lock(&ar_notifiesLock);
		notify->next = ar_notifies;
		ar_notifies = notify;
		pthread_mutex_unlock(&ar_notifiesLock);
	}
	return session;
}

JNIEXPORT void JNICALL Java_COM_landevan_jpkcs11_Native_AR_1NativePKCS11Slot_waitForSlotEvent
	(JNIEnv *env, jobject self, jboolean blocking, jint timeout)
{
	AR_Slot  *slot = ar_slotOf(env, self);
	long long start = ar_millis();
	CK_SLOT_ID id;
	CK_RV     rv;

	if (slot == NULL)
		return;
	while (1) {
		rv = ar_modules[slot->module].fl->C_WaitForSlotEvent(blocking ? 0 : CKF_DONT_BLOCK, &id, NULL);
		if (rv == CKR_OK && id == slot->id)
			return;
		if (rv != CKR_OK && rv != CKR_NO_EVENT) {
			ar_throw(env, rv);
			return;
		}
		if (!blocking && ar_millis() - start >= timeout) {
			ar_throw(env, CKR_NO_EVENT);
			return;
		}
		if (rv == CKR_NO_EVENT)
			ar_pause();
	}
}
