/* Stand-in for the audio sign-in engine (libaudio-plugin.so), which is not among the sources: it
 * reports, through AudioLogin.audioAuthResult, "silence" or the tone it hears in Hz, rounded to the
 * nearest 100, each time that status changes while the engine is open. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static volatile int opened;
static char last[16];

JNIEXPORT void JNICALL Java_com_rentevex_desibox_standalone_audioLogin_AudioLogin_initAudioAuth(JNIEnv *env, jobject thiz) {
  last[0] = 0;
  opened = 1;
}

JNIEXPORT void JNICALL Java_com_rentevex_desibox_standalone_audioLogin_AudioLogin_closeAudioAuth(JNIEnv *env, jobject thiz) {
  opened = 0;
}

JNIEXPORT void JNICALL Java_com_rentevex_desibox_standalone_audioLogin_AudioLogin_sendBuffer(JNIEnv *env, jobject thiz, jshortArray buffer, jint size) {
  if (!opened)
    return;
  jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
  int loud = 0, changes = 0;
  for (int i = 0; i < size; i++) {
    if (samples[i] >= 1000 || samples[i] <= -1000)
      loud = 1;
    if (i > 0 && (samples[i] < 0) != (samples[i - 1] < 0))
      changes++;
  }
  (*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
  char status[16] = "silence";
  if (loud)
    snprintf(status, sizeof status, "%d", (int) (changes * 44100.0 / (2.0 * size) / 100 + 0.5) * 100);
  if (strcmp(status, last) == 0)
    return;
  strcpy(last, status);
  jmethodID result = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "audioAuthResult", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, thiz, result, (*env)->NewStringUTF(env, status));
}
