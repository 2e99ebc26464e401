/*
 * Stand-in for the native libGraavaEngineResampler (com.allevan.graavaengine.engine.GraavaEngineResampler):
 * resamples interleaved 16-bit PCM from one rate to another by linear interpolation, carrying the
 * last frame and the read position from one buffer to the next so that the joins stay smooth.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CHANNELS 8

typedef struct {
    double step;     /* input frames per output frame */
    double position; /* where the next output frame lies, in frames of the next input buffer; -1 is the carried frame */
    int haveLast;
    jshort last[MAX_CHANNELS];
} Resampler;

static jfieldID contextField(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "jni_context_ptr", "J");
}

static Resampler *getResampler(JNIEnv *env, jobject thiz) {
    return (Resampler *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
}

JNIEXPORT jboolean JNICALL Java_com_allevan_graavaengine_engine_GraavaEngineResampler_initResampler(JNIEnv *env, jobject thiz, jint inFs, jint outFs) {
    if (inFs <= 0 || outFs <= 0) {
        return JNI_FALSE;
    }
    Resampler *resampler = getResampler(env, thiz);
    if (resampler == NULL) {
        resampler = malloc(sizeof(Resampler));
        if (resampler == NULL) {
            return JNI_FALSE;
        }
    }
    resampler->step = (double) inFs / outFs;
    resampler->position = 0;
    resampler->haveLast = 0;
    (*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong) (intptr_t) resampler);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngineResampler_release(JNIEnv *env, jobject thiz) {
    free(getResampler(env, thiz));
    (*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
}

/* The lengths count frames; the channel count is what the input array holds per frame. Returns
 * the number of frames written. */
JNIEXPORT jint JNICALL Java_com_allevan_graavaengine_engine_GraavaEngineResampler_resample(JNIEnv *env, jobject thiz, jshortArray inBuff, jshortArray outBuff, jint inLen, jint outLen) {
    Resampler *r = getResampler(env, thiz);
    if (r == NULL || inLen <= 0) {
        return 0;
    }
    int channels = (*env)->GetArrayLength(env, inBuff) / inLen;
    if (channels < 1 || channels > MAX_CHANNELS || (*env)->GetArrayLength(env, outBuff) < outLen * channels) {
        return 0;
    }
    jshort *in = (*env)->GetShortArrayElements(env, inBuff, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, outBuff, NULL);

    if (!r->haveLast && r->position < 0) {
        r->position = 0;
    }
    double t = r->position;
    int written = 0;
    while (written < outLen && t < inLen - 1 + 1e-9) {
        int i = (int) (t < 0 ? -1 : t);
        double frac = t - i;
        for (int c = 0; c < channels; c++) {
            double a = i < 0 ? r->last[c] : in[i * channels + c];
            double b = i + 1 < inLen ? in[(i + 1) * channels + c] : a;
            double v = a + (b - a) * frac;
            out[written * channels + c] = (jshort) (v < 0 ? v - 0.5 : v + 0.5);
        }
        written++;
        t += r->step;
    }
    memcpy(r->last, in + (inLen - 1) * channels, channels * sizeof(jshort));
    r->haveLast = 1;
    r->position = t - inLen;
    if (r->position < -1) {
        /* the output buffer was full: what it had no room for is dropped */
        r->position = -1;
    }

    (*env)->ReleaseShortArrayElements(env, inBuff, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, outBuff, out, 0);
    return written;
}
