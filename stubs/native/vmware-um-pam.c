/*
 * Stand-in for the native library "vmware-um-pam" that com.vmware.vcpp.um.pam.PamAuthenticator loads
 * (the original can't be had). It authenticates a user through Linux-PAM with the service it is given
 * and returns PAM's result code. Built by the pom with gcc against libpam0g-dev and the JDK's jni.h.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <security/pam_appl.h>

/* Answers every prompt with the password. */
static int conversation(int num, const struct pam_message **msg, struct pam_response **resp, void *password)
{
	struct pam_response *replies = calloc(num, sizeof(struct pam_response));
	if (replies == NULL)
		return PAM_BUF_ERR;
	for (int i = 0; i < num; i++) {
		if (msg[i]->msg_style == PAM_PROMPT_ECHO_OFF || msg[i]->msg_style == PAM_PROMPT_ECHO_ON)
			replies[i].resp = strdup(password);
	}
	*resp = replies;
	return PAM_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_vmware_vcpp_um_pam_PamAuthenticator_authenticate(JNIEnv *env, jobject self,
		jstring jService, jstring jUser, jstring jPassword)
{
	const char *service = (*env)->GetStringUTFChars(env, jService, NULL);
	const char *user = (*env)->GetStringUTFChars(env, jUser, NULL);
	const char *password = (*env)->GetStringUTFChars(env, jPassword, NULL);
	struct pam_conv conv = { conversation, (void *) password };
	pam_handle_t *pamh = NULL;
	int rc = pam_start(service, user, &conv, &pamh);
	if (rc == PAM_SUCCESS) {
		rc = pam_authenticate(pamh, 0);
		pam_end(pamh, rc);
	}
	(*env)->ReleaseStringUTFChars(env, jPassword, password);
	(*env)->ReleaseStringUTFChars(env, jUser, user);
	(*env)->ReleaseStringUTFChars(env, jService, service);
	return rc;
}
