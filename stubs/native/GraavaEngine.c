/*
 * Stand-in for the native analysis engine libGraavaEngine (com.allevan.graavaengine.engine.GraavaEngine).
 *
 * processVideo makes a plain, honest final cut of the inputs it was given: every input whose file
 * it can read (a known image or video container) gives pieces; a photo is shown 2 s, a video gives
 * the moments flagged in its .flags file or else its longest stretch outside its .unflags moments,
 * shortened around its busiest seconds (the .motion file of the cache folder) when the whole does
 * not fit. The pieces are laid out by time or interleaved, and pieces the user didn't flag are
 * dropped first until the cut fits the target length. The cut goes to <cache folder>/result.intervals,
 * one tab-separated line a piece (path, start, duration, video duration, 0 image / 1 video,
 * timestamp), which FinalCut reads back. Progress, cancel and completion go through the Java
 * callbacks. The state is the engine's own: a new GraavaEngine (registerCallbacks) starts empty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "mat.h"

#define PHOTO_SECONDS 2.0
#define MIN_CLIP_SECONDS 2.0
#define MIN_VIDEO_SECONDS 1.0
#define MAX_MOMENTS 256
#define MAX_MOTION_SECONDS 36000
#define MOTION_THRESHOLD 16

enum { STRATEGY_AUTO = 0, STRATEGY_SORT_BY_TIMESTAMP = 1, STRATEGY_INTERLEAVE = 2 };

typedef struct {
    int isVideo;
    char *path;
    char *flagsPath;
    char *unflagsPath;
    int flagged;        /* photos: flagged by the user */
    double duration;    /* videos: length in seconds */
    long long timestamp;
    int order;          /* position in the input list */
} Input;

typedef struct {
    const Input *input;
    double start;
    double duration;
    double stretchStart; /* videos: the free stretch a trimmable piece may move in */
    double stretchLength;
    int weight;          /* 2: flagged by the user, 1: chosen by the engine */
    int trimmable;
} Piece;

static jmethodID progressCallback, cancelCallback, completedCallback;

static Input *inputs;
static int inputCount;
static char **failedInputs;
static int failedCount;
static char *cacheFolder;
static char *logoFilePath;
static char *songPath;
static float songStart;
static int layoutStrategy;

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void clearState(void) {
    for (int i = 0; i < inputCount; i++) {
        free(inputs[i].path);
        free(inputs[i].flagsPath);
        free(inputs[i].unflagsPath);
    }
    free(inputs);
    inputs = NULL;
    inputCount = 0;
    for (int i = 0; i < failedCount; i++) {
        free(failedInputs[i]);
    }
    free(failedInputs);
    failedInputs = NULL;
    failedCount = 0;
    free(songPath);
    songPath = NULL;
    layoutStrategy = STRATEGY_AUTO;
}

static Input *newInput(void) {
    Input *grown = realloc(inputs, (inputCount + 1) * sizeof(Input));
    if (grown == NULL) {
        return NULL;
    }
    inputs = grown;
    Input *in = &inputs[inputCount];
    memset(in, 0, sizeof(Input));
    in->order = inputCount++;
    return in;
}

/* Digits with an optional sign and fraction, whatever the C locale says about the decimal point. */
static double parseDecimal(const char *s) {
    double sign = 1, value = 0, scale = 1;
    if (*s == '-') {
        sign = -1;
        s++;
    }
    for (; *s >= '0' && *s <= '9'; s++) {
        value = value * 10 + (*s - '0');
    }
    if (*s == '.') {
        for (s++; *s >= '0' && *s <= '9'; s++) {
            scale /= 10;
            value += (*s - '0') * scale;
        }
    }
    return sign * value;
}

/* "12.5" -> "12.500": milliseconds, printed without the C locale. */
static void formatSeconds(char *buffer, size_t size, double seconds) {
    long long ms = (long long) (seconds * 1000 + 0.5);
    snprintf(buffer, size, "%lld.%03lld", ms / 1000, ms % 1000);
}

/*
 * A flags or unflags file as SensorService.generateNoteOnSD writes them: "<date> <time> <zone>
 * HH:MM:SS.mmm <seconds>", the moment's start into the video and its length. Like FlagFileReader,
 * reading stops at the first line of another form.
 */
static int readMoments(const char *path, double *starts, double *lengths) {
    if (path == NULL || *path == '\0') {
        return 0;
    }
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    char line[512];
    int n = 0;
    while (n < MAX_MOMENTS && fgets(line, sizeof line, f) != NULL) {
        char date[64], time[64], zone[64], length[64];
        int h, m, s, ms;
        if (sscanf(line, "%63s %63s %63s %d:%d:%d.%d %63s", date, time, zone, &h, &m, &s, &ms, length) != 8) {
            break;
        }
        starts[n] = h * 3600.0 + m * 60.0 + s + ms / 1000.0;
        lengths[n] = parseDecimal(length);
        n++;
    }
    fclose(f);
    return n;
}

/* The per-second motion that VideoAnalysisUtil cached as <cache>/<name>.motion: line k is the
 * change between second k and second k + 1. */
static int readMotion(const Input *in, double *motion) {
    if (cacheFolder == NULL) {
        return 0;
    }
    const char *name = strrchr(in->path, '/');
    name = name == NULL ? in->path : name + 1;
    const char *dot = strrchr(name, '.');
    int nameLength = dot == NULL ? (int) strlen(name) : (int) (dot - name);
    char path[4096];
    snprintf(path, sizeof path, "%s/%.*s.motion", cacheFolder, nameLength, name);
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    char line[128];
    int n = 0;
    while (n < MAX_MOTION_SECONDS && fgets(line, sizeof line, f) != NULL) {
        motion[n++] = parseDecimal(line);
    }
    fclose(f);
    return n;
}

/* Whether the file opens and starts like an image (JPEG, PNG, GIF, WebP, BMP) or a video
 * (an ISO media box: MP4, 3GP, MOV; or Matroska / WebM) of some length. */
static int isUsable(const Input *in) {
    unsigned char head[12] = {0};
    FILE *f = in->path == NULL ? NULL : fopen(in->path, "rb");
    if (f == NULL) {
        return 0;
    }
    size_t n = fread(head, 1, sizeof head, f);
    fclose(f);
    if (in->isVideo) {
        static const char *boxes[] = {"ftyp", "moov", "mdat", "wide", "free", "skip"};
        if (in->duration <= 0) {
            return 0;
        }
        for (int i = 0; n >= 8 && i < 6; i++) {
            if (memcmp(head + 4, boxes[i], 4) == 0) {
                return 1;
            }
        }
        return n >= 4 && memcmp(head, "\x1a\x45\xdf\xa3", 4) == 0;
    }
    return (n >= 3 && memcmp(head, "\xff\xd8\xff", 3) == 0)
           || (n >= 8 && memcmp(head, "\x89PNG\r\n\x1a\n", 8) == 0)
           || (n >= 4 && memcmp(head, "GIF8", 4) == 0)
           || (n >= 12 && memcmp(head, "RIFF", 4) == 0 && memcmp(head + 8, "WEBP", 4) == 0)
           || (n >= 2 && memcmp(head, "BM", 2) == 0);
}

static void addPiece(Piece *pieces, int *count, const Input *in, double start, double duration, int weight, int trimmable) {
    Piece *p = &pieces[(*count)++];
    p->input = in;
    p->start = start;
    p->duration = duration;
    p->stretchStart = start;
    p->stretchLength = duration;
    p->weight = weight;
    p->trimmable = trimmable;
}

/* The video's flagged moments; without any, its longest stretch clear of unflagged moments. */
static void addVideoPieces(Piece *pieces, int *count, const Input *in) {
    double starts[MAX_MOMENTS], lengths[MAX_MOMENTS];
    int flags = readMoments(in->flagsPath, starts, lengths);
    int added = 0;
    for (int i = 0; i < flags; i++) {
        double start = starts[i] < 0 ? 0 : starts[i];
        double end = starts[i] + lengths[i] > in->duration ? in->duration : starts[i] + lengths[i];
        if (end - start >= MIN_VIDEO_SECONDS / 2) {
            addPiece(pieces, count, in, start, end - start, 2, 0);
            added++;
        }
    }
    if (added > 0) {
        return;
    }
    int unflags = readMoments(in->unflagsPath, starts, lengths);
    double bestStart = 0, bestLength = 0, cursor = 0;
    while (cursor < in->duration) {
        /* the next unflagged moment that covers or follows the cursor */
        double next = in->duration, resume = in->duration;
        for (int i = 0; i < unflags; i++) {
            double end = starts[i] + lengths[i];
            if (end > cursor && starts[i] < next) {
                next = starts[i] > cursor ? starts[i] : cursor;
                resume = end;
            }
        }
        if (next - cursor > bestLength) {
            bestStart = cursor;
            bestLength = next - cursor;
        }
        cursor = resume;
    }
    if (bestLength >= MIN_VIDEO_SECONDS) {
        addPiece(pieces, count, in, bestStart, bestLength, 1, 1);
    }
}

/* Moves a shortened piece to the busiest seconds of its stretch. */
static void placeWindow(Piece *p, const double *motion, int motionSeconds) {
    double best = -1;
    p->start = p->stretchStart;
    if (motionSeconds == 0) {
        return;
    }
    for (int s = (int) (p->stretchStart + 0.999); s + p->duration <= p->stretchStart + p->stretchLength + 1e-9; s++) {
        double score = 0;
        for (int k = s; k < s + (int) p->duration && k < motionSeconds; k++) {
            score += motion[k];
        }
        if (score > best) {
            best = score;
            p->start = s;
        }
    }
}

/* The length every trimmable piece is cut down to (none shorter than MIN_CLIP_SECONDS, or than
 * itself) so that all pieces fit into `target`. */
static double trimmedLength(const Piece *pieces, int count, double target) {
    double low = 0, high = 0;
    for (int i = 0; i < count; i++) {
        if (pieces[i].trimmable && pieces[i].stretchLength > high) {
            high = pieces[i].stretchLength;
        }
    }
    for (int iteration = 0; iteration < 50; iteration++) {
        double length = (low + high) / 2, total = 0;
        for (int i = 0; i < count; i++) {
            double d = pieces[i].stretchLength;
            if (pieces[i].trimmable) {
                double shortest = d < MIN_CLIP_SECONDS ? d : MIN_CLIP_SECONDS;
                d = d < length ? d : (length > shortest ? length : shortest);
            }
            total += d;
        }
        if (total <= target) {
            low = length;
        } else {
            high = length;
        }
    }
    return low;
}

static int byTime(const void *a, const void *b) {
    const Piece *p = a, *q = b;
    if (p->input->timestamp != q->input->timestamp) {
        return p->input->timestamp < q->input->timestamp ? -1 : 1;
    }
    if (p->input->order != q->input->order) {
        return p->input->order - q->input->order;
    }
    return p->start < q->start ? -1 : (p->start > q->start ? 1 : 0);
}

/* Videos and photos taken in turn, each kind in time order, starting with the kind that comes first. */
static void interleave(Piece *pieces, int count) {
    Piece *sorted = malloc(count * sizeof(Piece));
    int videos = 0, photos = 0, out = 0;
    memcpy(sorted, pieces, count * sizeof(Piece));
    int takeVideo = sorted[0].input->isVideo;
    while (out < count) {
        int *next = takeVideo ? &videos : &photos;
        while (*next < count && sorted[*next].input->isVideo != takeVideo) {
            (*next)++;
        }
        if (*next < count) {
            pieces[out++] = sorted[(*next)++];
        }
        takeVideo = !takeVideo;
    }
    free(sorted);
}

static long long timeGap(const Piece *pieces, int count, int i) {
    long long gap = -1;
    if (i > 0) {
        gap = llabs(pieces[i].input->timestamp - pieces[i - 1].input->timestamp);
    }
    if (i + 1 < count) {
        long long next = llabs(pieces[i + 1].input->timestamp - pieces[i].input->timestamp);
        gap = gap < 0 || next < gap ? next : gap;
    }
    return gap;
}

static int cancelled(JNIEnv *env, jobject thiz) {
    return (*env)->ExceptionCheck(env) || (*env)->CallBooleanMethod(env, thiz, cancelCallback) || (*env)->ExceptionCheck(env);
}

static void progress(JNIEnv *env, jobject thiz, int stage, float completion) {
    (*env)->CallVoidMethod(env, thiz, progressCallback, stage, completion);
}

static jstring complete(JNIEnv *env, jobject thiz, int completed, jstring outputFileName, const char *summary) {
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, thiz, completedCallback, completed ? JNI_TRUE : JNI_FALSE, completed ? outputFileName : NULL);
    }
    fprintf(stderr, "GraavaEngine: %s\n", summary);
    return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, summary);
}

JNIEXPORT jboolean JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_registerCallbacks(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    progressCallback = (*env)->GetMethodID(env, cls, "progressCallback", "(IF)V");
    cancelCallback = (*env)->GetMethodID(env, cls, "cancelCallback", "()Z");
    completedCallback = (*env)->GetMethodID(env, cls, "completedCallback", "(ZLjava/lang/String;)V");
    clearState();
    if (progressCallback == NULL || cancelCallback == NULL || completedCallback == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* The engine's log already goes to stderr, which on this JVM is where the log is read. */
JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_nativePipeSTDERRToLogcat(JNIEnv *env, jobject thiz) {
}

/* GraavaEngineService hands the video with its sidecars: the .linearaccel and .nmea logs (not
 * used here), then the .flags and .unflags files, as the four paths after the video's own. */
JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_addInputVideo(JNIEnv *env, jobject thiz, jstring filePath, jstring accelerometerPath, jstring gpsPath, jstring flagPath, jstring unflagPath, jfloat durationSeconds, jlong timestamp) {
    Input *in = newInput();
    if (in == NULL) {
        return;
    }
    in->isVideo = 1;
    in->path = copyString(env, filePath);
    in->flagsPath = copyString(env, flagPath);
    in->unflagsPath = copyString(env, unflagPath);
    in->duration = durationSeconds;
    in->timestamp = timestamp;
}

/* The flag GraavaEngineService passes second is whether the user flagged the photo. */
JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_addPhoto(JNIEnv *env, jobject thiz, jstring filePath, jboolean flagged, jlong timestamp, jobjectArray faces) {
    Input *in = newInput();
    if (in == NULL) {
        return;
    }
    in->path = copyString(env, filePath);
    in->flagged = flagged;
    in->timestamp = timestamp;
}

JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_setSongTrack(JNIEnv *env, jobject thiz, jstring path, jfloat start) {
    free(songPath);
    songPath = copyString(env, path);
    songStart = start;
}

JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_setCacheFolder(JNIEnv *env, jobject thiz, jstring folder) {
    free(cacheFolder);
    cacheFolder = copyString(env, folder);
}

JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_setLogoFilePath(JNIEnv *env, jobject thiz, jstring path) {
    free(logoFilePath);
    logoFilePath = copyString(env, path);
}

JNIEXPORT void JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_setClipsLayoutStrategy(JNIEnv *env, jobject thiz, jint value) {
    layoutStrategy = value;
}

/* After processVideo, the strategy it chose for Auto. */
JNIEXPORT jint JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_getClipsLayoutStrategy(JNIEnv *env, jobject thiz) {
    return layoutStrategy;
}

JNIEXPORT jobjectArray JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_getFailedVideos(JNIEnv *env, jobject thiz) {
    jobjectArray result = (*env)->NewObjectArray(env, failedCount, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; result != NULL && i < failedCount; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, failedInputs[i]));
    }
    return result;
}

/* The share, in percent, of the pixels whose grey level changed by more than MOTION_THRESHOLD
 * between the two frames (Mats of the org.opencv stand-in). Frames of different sizes differ
 * wholly. */
JNIEXPORT jdouble JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_motionDifference(JNIEnv *env, jobject thiz, jlong frameA, jlong frameB) {
    const StandInMat *a = (const StandInMat *) (intptr_t) frameA;
    const StandInMat *b = (const StandInMat *) (intptr_t) frameB;
    if (a == NULL || b == NULL || a->rows * a->cols == 0) {
        return 0;
    }
    if (a->rows != b->rows || a->cols != b->cols) {
        return 100;
    }
    long pixels = (long) a->rows * a->cols, changed = 0;
    for (long i = 0; i < pixels; i++) {
        if (abs(a->data[i] - b->data[i]) > MOTION_THRESHOLD) {
            changed++;
        }
    }
    return 100.0 * changed / pixels;
}

JNIEXPORT jstring JNICALL Java_com_allevan_graavaengine_engine_GraavaEngine_processVideo(JNIEnv *env, jobject thiz, jstring outputFileNamePrefix, jfloat outFps, jfloat targetLengthSeconds, jint outputVersion) {
    int photoCount = 0, videoCount = 0, photosDone = 0, videosDone = 0;
    for (int i = 0; i < inputCount; i++) {
        if (inputs[i].isVideo) {
            videoCount++;
        } else {
            photoCount++;
        }
    }
    fprintf(stderr, "GraavaEngine: %d photos, %d videos, target %.1f s, song %s from %.1f s\n",
            photoCount, videoCount, targetLengthSeconds, songPath != NULL ? songPath : "(none)", songStart);

    Piece *pieces = malloc((inputCount * MAX_MOMENTS + 1) * sizeof(Piece));
    double *motion = malloc(MAX_MOTION_SECONDS * sizeof(double));
    int count = 0;
    if (pieces == NULL || motion == NULL) {
        free(pieces);
        free(motion);
        return complete(env, thiz, 0, NULL, "out of memory");
    }

    /* stage 0: the photos, stage 1: the videos */
    for (int stage = 0; stage < 2; stage++) {
        for (int i = 0; i < inputCount; i++) {
            Input *in = &inputs[i];
            if (in->isVideo != stage) {
                continue;
            }
            if (cancelled(env, thiz)) {
                free(pieces);
                free(motion);
                return complete(env, thiz, 0, NULL, "cancelled");
            }
            if (!isUsable(in)) {
                char **grown = realloc(failedInputs, (failedCount + 1) * sizeof(char *));
                if (grown != NULL && in->path != NULL) {
                    failedInputs = grown;
                    failedInputs[failedCount++] = strdup(in->path);
                }
            } else if (in->isVideo) {
                addVideoPieces(pieces, &count, in);
            } else {
                addPiece(pieces, &count, in, 0, PHOTO_SECONDS, in->flagged ? 2 : 1, 0);
            }
            int done = stage == 0 ? ++photosDone : ++videosDone;
            progress(env, thiz, stage, 100.0f * done / (stage == 0 ? photoCount : videoCount));
        }
        if ((stage == 0 ? photoCount : videoCount) == 0) {
            progress(env, thiz, stage, 100.0f);
        }
    }
    if (cancelled(env, thiz)) {
        free(pieces);
        free(motion);
        return complete(env, thiz, 0, NULL, "cancelled");
    }
    if (count == 0) {
        free(pieces);
        free(motion);
        return complete(env, thiz, 0, NULL, "no usable input");
    }

    /* shorten the videos the engine chose, then drop pieces, unflagged and crowded ones first */
    double target = targetLengthSeconds, total = 0;
    for (int i = 0; i < count; i++) {
        total += pieces[i].duration;
    }
    if (total > target) {
        double length = trimmedLength(pieces, count, target);
        total = 0;
        for (int i = 0; i < count; i++) {
            Piece *p = &pieces[i];
            if (p->trimmable && p->stretchLength > length) {
                p->duration = length > MIN_CLIP_SECONDS ? length : (p->stretchLength < MIN_CLIP_SECONDS ? p->stretchLength : MIN_CLIP_SECONDS);
                placeWindow(p, motion, readMotion(p->input, motion));
            }
            total += p->duration;
        }
    }

    qsort(pieces, count, sizeof(Piece), byTime);
    int hasPhotos = 0, hasVideos = 0;
    for (int i = 0; i < count; i++) {
        hasVideos |= pieces[i].input->isVideo;
        hasPhotos |= !pieces[i].input->isVideo;
    }
    if (layoutStrategy != STRATEGY_SORT_BY_TIMESTAMP && layoutStrategy != STRATEGY_INTERLEAVE) {
        layoutStrategy = hasPhotos && hasVideos ? STRATEGY_INTERLEAVE : STRATEGY_SORT_BY_TIMESTAMP;
    }
    if (layoutStrategy == STRATEGY_INTERLEAVE) {
        interleave(pieces, count);
    }

    while (count > 1 && total > target + 1e-6) {
        int victim = -1;
        for (int i = 0; i < count; i++) {
            if (victim < 0 || pieces[i].weight < pieces[victim].weight
                || (pieces[i].weight == pieces[victim].weight && timeGap(pieces, count, i) <= timeGap(pieces, count, victim))) {
                victim = i;
            }
        }
        total -= pieces[victim].duration;
        memmove(&pieces[victim], &pieces[victim + 1], (count - victim - 1) * sizeof(Piece));
        count--;
    }
    if (total > target && target > 0) {
        pieces[0].duration = target;
        total = target;
    }

    char resultPath[4096];
    snprintf(resultPath, sizeof resultPath, "%s/result.intervals", cacheFolder != NULL ? cacheFolder : ".");
    FILE *f = fopen(resultPath, "w");
    if (f == NULL) {
        free(pieces);
        free(motion);
        return complete(env, thiz, 0, NULL, "can't write result.intervals");
    }
    for (int i = 0; i < count; i++) {
        const Piece *p = &pieces[i];
        char start[32], duration[32], videoDuration[32];
        formatSeconds(start, sizeof start, p->start);
        formatSeconds(duration, sizeof duration, p->duration);
        formatSeconds(videoDuration, sizeof videoDuration, p->input->isVideo ? p->input->duration : 0);
        fprintf(f, "%s\t%s\t%s\t%s\t%d\t%lld\n", p->input->path, start, duration, videoDuration, p->input->isVideo, p->input->timestamp);
    }
    fclose(f);
    free(pieces);
    free(motion);

    char summary[4200];
    char seconds[32];
    formatSeconds(seconds, sizeof seconds, total);
    snprintf(summary, sizeof summary, "%d intervals, %s s, in %s (%.0f fps, version %d)", count, seconds, resultPath, outFps, outputVersion);
    return complete(env, thiz, 1, outputFileNamePrefix, summary);
}
