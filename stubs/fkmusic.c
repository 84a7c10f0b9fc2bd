/*
 * Stand-in for the native library fkmusic behind Load, whose audio engine and sound output can't be
 * had here: it plays 16-bit PCM WAV files into a buffer that a thread renders at the output's pace.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EV_LOAD_SUCCESS 0
#define EV_LOAD_ERROR 1
#define EV_EOF 3

static JavaVM *vm;
static jobject load;
static pthread_t thread;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int running, samplerate, buffersize, playing, debug;
static int16_t *pcm, *out; /* the loaded file's frames; the last rendered interleaved stereo buffer */
static int frames, channels, rate, events[16], nevents;
static double pos, step = 1, lp[2][2]; /* pos in source frames; lp: low-pass states per channel */
static float volume = 1, bands[3] = {1, 1, 1};

static void post(int event) {
    if (nevents < 16) events[nevents++] = event;
}

static int16_t *read_wav(const char *path, int *n, int *ch, int *sr) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    /* WAV and both hosts are little-endian */
    struct { char id[4]; uint32_t size; } c;
    struct { uint16_t format, channels; uint32_t rate, byterate; uint16_t align, bits; } fmt = {0};
    char wave[4];
    int16_t *data = NULL;
    if (fread(&c, 8, 1, f) && !memcmp(c.id, "RIFF", 4) && fread(wave, 4, 1, f) && !memcmp(wave, "WAVE", 4)) {
        while (!data && fread(&c, 8, 1, f)) {
            long skip = c.size + (c.size & 1);
            if (!memcmp(c.id, "fmt ", 4) && c.size >= 16 && fread(&fmt, 16, 1, f)) {
                skip -= 16;
            } else if (!memcmp(c.id, "data", 4)) {
                if (fmt.format != 1 || fmt.bits != 16 || (fmt.channels != 1 && fmt.channels != 2) || !fmt.rate) break;
                data = malloc(c.size + 2);
                *n = fread(data, 2 * fmt.channels, c.size / (2 * fmt.channels), f);
                *ch = fmt.channels;
                *sr = fmt.rate;
            }
            fseek(f, skip, SEEK_CUR);
        }
    }
    fclose(f);
    return data;
}

/* One buffer: step through the source, split each channel into three bands, weigh and clip them. */
static void render(void) {
    double a0 = 1 - exp(-2 * M_PI * 300 / samplerate), a1 = 1 - exp(-2 * M_PI * 4000 / samplerate);
    for (int i = 0; i < buffersize; i++) {
        if (playing && (int) pos >= frames) {
            playing = 0;
            post(EV_EOF);
        }
        for (int c = 0; c < 2; c++) {
            double x = playing ? pcm[(int) pos * channels + (channels == 2 ? c : 0)] : 0;
            lp[c][0] += a0 * (x - lp[c][0]);
            lp[c][1] += a1 * (x - lp[c][1]);
            double y = volume * (bands[0] * lp[c][0] + bands[1] * (lp[c][1] - lp[c][0]) + bands[2] * (x - lp[c][1]));
            out[2 * i + c] = y > 32767 ? 32767 : y < -32768 ? -32768 : (int16_t) y;
        }
        if (playing) pos += step * rate / samplerate;
    }
}

static void *output_thread(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, load), "onPlayEventCallback", "(I)V");
    double period = (double) buffersize / samplerate;
    struct timespec pause = {(time_t) period, (long) (1e9 * (period - (time_t) period))};
    for (;;) {
        int got[16], n;
        pthread_mutex_lock(&mu);
        if (!running) break;
        if (playing) render();
        n = nevents;
        memcpy(got, events, sizeof got);
        nevents = 0;
        pthread_mutex_unlock(&mu);
        /* No lock is held here: Load calls fkStop from inside the callback. */
        for (int i = 0; i < n; i++) {
            if (debug) fprintf(stderr, "fkmusic: event %d\n", got[i]);
            (*env)->CallVoidMethod(env, load, callback, got[i]);
        }
        nanosleep(&pause, NULL);
    }
    pthread_mutex_unlock(&mu);
    (*vm)->DetachCurrentThread(vm);
    return arg;
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkUninit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    int was = running;
    running = playing = 0;
    pthread_mutex_unlock(&mu);
    if (!was) return;
    pthread_join(thread, NULL);
    (*env)->DeleteGlobalRef(env, load);
    free(pcm);
    free(out);
    pcm = out = NULL;
    rate = 0;
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkinit(JNIEnv *env, jobject self, jint sr, jint bs) {
    Java_com_raltedex_fkmusic_Load_fkUninit(env, self);
    (*env)->GetJavaVM(env, &vm);
    load = (*env)->NewGlobalRef(env, self);
    samplerate = sr;
    buffersize = bs;
    out = calloc(2 * bs, 2);
    memset(lp, 0, sizeof lp);
    nevents = 0;
    running = 1;
    pthread_create(&thread, NULL, output_thread, NULL);
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkPlay(JNIEnv *env, jobject self, jstring url) {
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    if (debug) fprintf(stderr, "fkmusic: open %s\n", path);
    int n = 0, ch = 0, sr = 0;
    int16_t *data = read_wav(path, &n, &ch, &sr);
    (*env)->ReleaseStringUTFChars(env, url, path);
    pthread_mutex_lock(&mu);
    free(pcm);
    pcm = data;
    frames = data ? n : 0;
    channels = ch;
    rate = sr;
    playing = 0;
    pos = 0;
    post(data ? EV_LOAD_SUCCESS : EV_LOAD_ERROR);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    playing = 0;
    pos = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkPlayPause(JNIEnv *env, jobject self, jboolean play) {
    pthread_mutex_lock(&mu);
    playing = play && pcm && running;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkSetVolume(JNIEnv *env, jobject self, jfloat gain) {
    volume = gain;
}

/* Varispeed: the source is stepped through 2^(n/12) times as fast, so the tempo moves with the pitch. */
JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkSetPitchShift(JNIEnv *env, jobject self, jint semitones) {
    step = pow(2, semitones / 12.0);
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkBandEQ(JNIEnv *env, jobject self, jfloat low, jfloat mid, jfloat high) {
    bands[0] = low;
    bands[1] = mid;
    bands[2] = high;
}

JNIEXPORT jboolean JNICALL Java_com_raltedex_fkmusic_Load_fkIsPlaying(JNIEnv *env, jobject self) {
    return playing;
}

JNIEXPORT jint JNICALL Java_com_raltedex_fkmusic_Load_fkGetCurrentPosition(JNIEnv *env, jobject self) {
    return rate ? pos * 1000 / rate : 0;
}

JNIEXPORT jint JNICALL Java_com_raltedex_fkmusic_Load_fkGetDuration(JNIEnv *env, jobject self) {
    return rate ? (int64_t) frames * 1000 / rate : 0;
}

/* A waveform for a view width pixels wide: the high bytes of samples taken evenly across the buffer. */
JNIEXPORT jbyteArray JNICALL Java_com_raltedex_fkmusic_Load_fkStereoBuffer(JNIEnv *env, jobject self, jobject boxed) {
    jint width = (*env)->CallIntMethod(env, boxed, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, boxed), "intValue", "()I"));
    if (width < 0) width = 0;
    jbyte *bytes = calloc(width + 1, 1);
    pthread_mutex_lock(&mu);
    for (int i = 0; out && i < width; i++) bytes[i] = out[(int64_t) i * 2 * buffersize / width] >> 8;
    pthread_mutex_unlock(&mu);
    jbyteArray array = (*env)->NewByteArray(env, width);
    (*env)->SetByteArrayRegion(env, array, 0, width, bytes);
    free(bytes);
    return array;
}

JNIEXPORT void JNICALL Java_com_raltedex_fkmusic_Load_fkDebug(JNIEnv *env, jobject self, jboolean on) {
    debug = on;
}
