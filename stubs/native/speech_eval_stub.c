/*
 * Stand-in for the native library libspeech-eval-sdk.so (the vendor's scoring engine and its
 * licence check), so that the SDK's Java code can be built, run and tested on a desktop JVM.
 *
 * - JNI.*: a plain scoring engine. initModel reads the model config it is given, initSession
 *   opens a session, resetSession takes the reference text, mode (from paramsJson), scale, ratio
 *   and realtime flag, setData measures the 16 kHz 16-bit mono PCM (bytes, 10 ms frames, RMS
 *   energy, voiced frames) and getResult scores the words of the reference text from those
 *   measures. Nothing is canned: silence scores 0, louder and longer speech scores higher.
 * - Licence: this stand-in can verify no licence. It accepts only the empty auth code (the
 *   trial path) and refuses every other code with -40001; SpeechEvalAuth.doCheck always refuses.
 * - SpeechEvalAuth.getAndroidId: a machine code read from this machine.
 * - Opus.*: real encoding with libopus, 16 kHz mono, one packet per 960-sample (60 ms) frame.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        speech_eval_stub.c -o libspeech-eval-sdk.so -lopus -lm
 */
#include <jni.h>
#include <opus/opus.h>
#include <ctype.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define NLANG 3
#define FRAME 160           /* samples in 10 ms at 16 kHz */
#define VOICED_RMS 300.0    /* a frame at least this loud is speech */
#define FULL_RMS 2000.0     /* mean voiced RMS that earns full pronunciation */
#define MIN_VOICED_MS 100   /* less voiced audio than this is "too short" */

static const char *LANGS[NLANG] = {"en-US", "zh-cmn-Hans-CN", "ja-JP"};

typedef struct { int off, len; } word_t;

typedef struct {
    int model, session, active;     /* initModel, initSession, resetSession done */
    char mode[64];
    char *ref;                      /* refText, modified UTF-8 as JNI gives it */
    word_t *words;
    int nwords, scale, realtime;
    double ratio;
    long long bytes;                /* PCM bytes fed since resetSession */
    int has_carry;                  /* odd byte left from the last buffer */
    unsigned char carry;
    double sumsq;                   /* the 10 ms frame in progress */
    int nsamp;
    float *rms;                     /* RMS of each whole 10 ms frame */
    int nframes, capframes;
} lang_t;

static lang_t langs[NLANG];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- small helpers: growable string, JSON output, strings from Java ---- */

typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void sb_s(sb_t *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_printf(sb_t *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    sb_add(b, tmp, len < (int) sizeof tmp ? (size_t) len : sizeof tmp - 1);
}

/* s as a JSON string: quotes, backslashes and control characters escaped, other bytes as they are */
static void sb_json_str(sb_t *b, const char *s, size_t len) {
    sb_s(b, "\"");
    for (size_t i = 0; i < len; i++) {
        unsigned char c = (unsigned char) s[i];
        if (c == '"' || c == '\\') {
            char e[2] = {'\\', (char) c};
            sb_add(b, e, 2);
        } else if (c < 0x20) {
            sb_printf(b, "\\u%04x", c);
        } else if (c == 0xC0 && i + 1 < len && (unsigned char) s[i + 1] == 0x80) {
            sb_s(b, "\\u0000");    /* NUL in modified UTF-8 */
            i++;
        } else {
            sb_add(b, s + i, 1);
        }
    }
    sb_s(b, "\"");
}

/* ,"key":v for v >= 0 in steps of 1/den (10 or 1000), whatever the locale's decimal point */
static void sb_num(sb_t *b, const char *key, double v, int den) {
    long long t = llround(v * den);
    sb_printf(b, ",\"%s\":%lld.%0*lld", key, t / den, den == 10 ? 1 : 3, t % den);
}

static jstring sb_done(JNIEnv *env, sb_t *b) {
    jstring r = (*env)->NewStringUTF(env, b->p ? b->p : "");
    free(b->p);
    return r;
}

static jstring status(JNIEnv *env, int code, const char *message) {
    sb_t b = {0};
    sb_printf(&b, "{\"error_code\":%d,\"message\":", code);
    sb_json_str(&b, message, strlen(message));
    sb_s(&b, "}");
    return sb_done(env, &b);
}

/* a malloc'd copy of a Java string (modified UTF-8), NULL for null */
static char *cstr(JNIEnv *env, jstring js) {
    if (js == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    char *r = strdup(s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return r;
}

static int lang_index(JNIEnv *env, jstring js) {
    char *s = cstr(env, js);
    int r = -1;
    for (int i = 0; s && i < NLANG; i++)
        if (strcmp(s, LANGS[i]) == 0) r = i;
    free(s);
    return r;
}

/* only the empty code passes: the stand-in can verify no licence */
static int auth_refused(JNIEnv *env, jstring js) {
    return js == NULL || (*env)->GetStringUTFLength(env, js) != 0;
}

/* the raw text of the string value of a top-level key of a JSON object; 0 when absent */
static int json_str(const char *j, const char *key, char *out, size_t outsz) {
    int depth = 0;
    size_t klen = strlen(key);
    for (const char *p = j; *p; p++) {
        if (*p == '{' || *p == '[') depth++;
        else if (*p == '}' || *p == ']') depth--;
        else if (*p == '"') {
            const char *s = ++p;
            while (*p && *p != '"') p += (*p == '\\' && p[1]) ? 2 : 1;
            if (!*p) return 0;
            const char *q = p + 1;
            while (isspace((unsigned char) *q)) q++;
            if (depth != 1 || *q != ':' || (size_t) (p - s) != klen || memcmp(s, key, klen) != 0)
                continue;
            for (q++; isspace((unsigned char) *q); q++) {}
            if (*q != '"') return 0;
            s = ++q;
            while (*q && *q != '"') q += (*q == '\\' && q[1]) ? 2 : 1;
            if (!*q || (size_t) (q - s) >= outsz) return 0;
            memcpy(out, s, q - s);
            out[q - s] = 0;
            return 1;
        }
    }
    return 0;
}

/* a decimal such as "1.0", read without the locale's decimal point */
static double decimal(const char *p) {
    double v = 0, f = 1;
    for (int dot = 0; *p == '.' || isdigit((unsigned char) *p); p++) {
        if (*p == '.') dot = 1;
        else if (dot) v += (*p - '0') * (f /= 10);
        else v = v * 10 + (*p - '0');
    }
    return v;
}

/* ---- reference text: words ---- */

static int utf8_next(const unsigned char *p, int *cp) {
    if (p[0] >= 0xC0 && p[0] < 0xE0 && (p[1] & 0xC0) == 0x80) {
        *cp = (p[0] & 0x1F) << 6 | (p[1] & 0x3F);
        return 2;
    }
    if (p[0] >= 0xE0 && p[0] < 0xF0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80) {
        *cp = (p[0] & 0x0F) << 12 | (p[1] & 0x3F) << 6 | (p[2] & 0x3F);
        return 3;
    }
    *cp = p[0];
    return 1;
}

static int is_space(int c) {
    return c == ' ' || (c >= '\t' && c <= '\r') || c == 0xA0 || c == 0x3000;
}

static int is_punct(int c) {
    if (c < 0x80) return !isalnum(c);
    return (c >= 0xA1 && c <= 0xBF) || (c >= 0x2000 && c <= 0x206F) || (c >= 0x3000 && c <= 0x303F)
           || c == 0x30FB || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF01 && c <= 0xFF0F)
           || (c >= 0xFF1A && c <= 0xFF20) || (c >= 0xFF3B && c <= 0xFF40) || (c >= 0xFF5B && c <= 0xFF65);
}

static void add_word(lang_t *s, int off, int len) {
    s->words = realloc(s->words, (s->nwords + 1) * sizeof *s->words);
    s->words[s->nwords].off = off;
    s->words[s->nwords++].len = len;
}

/* zh: one word per character; en, ja: words between spaces. Punctuation is dropped. */
static void split_words(lang_t *s, int per_char) {
    const unsigned char *t = (const unsigned char *) s->ref;
    int first = -1, end = 0, cp, n, next;
    s->nwords = 0;
    for (int i = 0; t[i]; i += n) {
        n = utf8_next(t + i, &cp);
        if (per_char && cp >= 0xD800 && cp < 0xDC00 && t[i + n] && utf8_next(t + i + n, &next) == 3
            && next >= 0xDC00 && next < 0xE000)
            n += 3;     /* a surrogate pair is one character */
        if (is_space(cp)) {
            if (first >= 0) add_word(s, first, end - first);
            first = -1;
        } else if (!is_punct(cp)) {
            if (per_char) {
                add_word(s, i, n);
                continue;
            }
            if (first < 0) first = i;
            end = i + n;
        }
    }
    if (first >= 0) add_word(s, first, end - first);
}

/* ---- audio measures and scores ---- */

static void clear_audio(lang_t *s) {
    s->bytes = 0;
    s->has_carry = 0;
    s->sumsq = 0;
    s->nsamp = 0;
    s->nframes = 0;
}

static void add_sample(lang_t *s, int v) {
    s->sumsq += (double) v * v;
    if (++s->nsamp < FRAME) return;
    if (s->nframes == s->capframes) {
        s->capframes = s->capframes ? s->capframes * 2 : 1024;
        s->rms = realloc(s->rms, s->capframes * sizeof *s->rms);
    }
    s->rms[s->nframes++] = (float) sqrt(s->sumsq / FRAME);
    s->sumsq = 0;
    s->nsamp = 0;
}

static double min1(double x) { return x < 1 ? x : 1; }

/* x in [0, 1] times ratio, on the scale, one decimal */
static double scaled(const lang_t *s, double x) {
    double v = s->ratio * s->scale * x;
    v = v < 0 ? 0 : v > s->scale ? s->scale : v;
    return floor(v * 10 + 0.5) / 10;
}

static double score(const lang_t *s, double pron, double flu, double integ) {
    return scaled(s, 0.5 * pron + 0.25 * flu + 0.25 * integ);
}

/* voiced frames, and the mean RMS of them, in frames [a, e) */
static int voiced_in(const lang_t *s, int a, int e, double *mean) {
    int v = 0;
    double sum = 0;
    for (int i = a; i < e; i++)
        if (s->rms[i] >= VOICED_RMS) {
            v++;
            sum += s->rms[i];
        }
    *mean = v ? sum / v : 0;
    return v;
}

/* the result object for the audio so far; *voiced_ms gets the voiced duration */
static void build_result(const lang_t *s, int lang, sb_t *b, int *voiced_ms) {
    int first = -1, last = -1;
    for (int i = 0; i < s->nframes; i++)
        if (s->rms[i] >= VOICED_RMS) {
            if (first < 0) first = i;
            last = i;
        }
    double mean;
    int voiced = voiced_in(s, 0, s->nframes, &mean);
    int span = voiced ? last - first + 1 : 0;
    double expected = s->nwords * (lang == 1 ? 300.0 : 400.0);
    double integ = min1(voiced * 10 / expected);
    double flu = voiced ? (double) voiced / span : 0;
    double pron = min1(mean / FULL_RMS);
    *voiced_ms = voiced * 10;

    sb_s(b, "{\"refText\":");
    sb_json_str(b, s->ref, strlen(s->ref));
    sb_printf(b, ",\"mode\":\"%s\"", s->mode);
    sb_num(b, "overall", score(s, pron, flu, integ), 10);
    sb_num(b, "pronunciation", scaled(s, pron), 10);
    sb_num(b, "fluency", scaled(s, flu), 10);
    sb_num(b, "integrity", scaled(s, integ), 10);
    sb_num(b, "duration", s->bytes / 32000.0, 1000);
    sb_s(b, ",\"wordInfo\":[");
    for (int w = 0; w < s->nwords; w++) {
        /* the words share the voiced span evenly */
        int a = voiced ? first + (int) ((long long) span * w / s->nwords) : 0;
        int e = voiced ? first + (int) ((long long) span * (w + 1) / s->nwords) : 0;
        int v = voiced_in(s, a, e, &mean);
        sb_s(b, w ? ",{\"refText\":" : "{\"refText\":");
        sb_json_str(b, s->ref + s->words[w].off, s->words[w].len);
        sb_s(b, ",\"type\":\"normal\",\"fakePron\":0");
        sb_num(b, "overall", score(s, min1(mean / FULL_RMS), e > a ? (double) v / (e - a) : 0, integ), 10);
        sb_printf(b, ",\"start\":%d,\"end\":%d}", a * 10, e * 10);
    }
    sb_s(b, "]}");
}

/* ---- com.selrarel.speech_eval_sdk.JNI ---- */

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initModel(
        JNIEnv *env, jclass cls, jobject eval, jobject ctx, jstring config, jstring auth, jstring langType,
        jint sampleRate) {
    int lang = lang_index(env, langType);
    if (lang < 0 || config == NULL || sampleRate != 16000)
        return status(env, -11002, "unknown language, no config path or sample rate not 16000");
    if (auth_refused(env, auth))
        return status(env, -40001, "the stand-in engine can verify no auth code");

    char *path = cstr(env, config);
    FILE *f = fopen(path, "r");
    free(path);
    int text = 0, binary = 0, c;
    if (f != NULL) {
        while ((c = fgetc(f)) != EOF) {
            if (c == 0) binary = 1;
            else if (!isspace(c)) text = 1;
        }
        if (ferror(f)) binary = -1;
        fclose(f);
    }
    if (f == NULL || binary < 0)
        return status(env, -10000, "model config file not found or not readable");
    if (!text || binary)
        return status(env, -11000, "invalid model: the config file holds no text");

    pthread_mutex_lock(&lock);
    langs[lang].model = 1;
    pthread_mutex_unlock(&lock);
    return status(env, 0, "success");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initSession(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate) {
    int lang = lang_index(env, langType);
    if (lang < 0) return status(env, -11002, "unknown language");
    pthread_mutex_lock(&lock);
    int model = langs[lang].model;
    if (model) langs[lang].session = 1;
    pthread_mutex_unlock(&lock);
    return model ? status(env, 0, "success") : status(env, -11000, "model not loaded");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_resetSession(
        JNIEnv *env, jclass cls, jobject eval, jobject ctx, jstring auth, jstring langType, jint looseness,
        jint scale, jint sampleRate, jstring format, jstring refText, jstring ratio, jstring paramsJson,
        jboolean realtime, jint maxPrefixSilence, jint maxSuffixSilence, jint connti, jint maxPrefixSilenceMs,
        jint maxSuffixSilenceMs, jstring precision, jint pauseInterval) {
    int lang = lang_index(env, langType);
    if (lang < 0) return status(env, -11002, "unknown language");
    if (auth_refused(env, auth)) return status(env, -40001, "the stand-in engine can verify no auth code");

    char *fmt = cstr(env, format), *params = cstr(env, paramsJson), *ratioStr = cstr(env, ratio);
    char mode[64] = "";
    int pcm = fmt && strcmp(fmt, "pcm") == 0;
    int has_mode = params && json_str(params, "mode", mode, sizeof mode) && mode[0];
    double r = ratioStr ? decimal(ratioStr) : 0;
    free(fmt);
    free(params);
    free(ratioStr);
    if (!pcm || sampleRate != 16000) return status(env, -11002, "format must be pcm at 16000 Hz");
    if (!has_mode) return status(env, -32768, "no mode in paramsJson");

    lang_t *s = &langs[lang];
    pthread_mutex_lock(&lock);
    int code = 0;
    if (!s->session) {
        code = -10005;
    } else {
        free(s->ref);
        s->ref = cstr(env, refText);
        if (s->ref == NULL) s->ref = strdup("");
        split_words(s, lang == 1);
        if (s->nwords == 0) code = -11000;
    }
    if (code == 0) {
        strcpy(s->mode, mode);
        s->scale = scale;
        s->ratio = r > 0 ? r : 1.0;
        s->realtime = realtime;
        clear_audio(s);
    }
    s->active = code == 0;
    pthread_mutex_unlock(&lock);
    if (code == -10005) return status(env, code, "invalid model: no session");
    if (code == -11000) return status(env, code, "refText holds no words");
    return status(env, 0, "success");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_setData(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate, jbyteArray data) {
    int lang = lang_index(env, langType);
    if (lang < 0 || data == NULL) return status(env, -11002, "unknown language or no data");
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);

    lang_t *s = &langs[lang];
    sb_t b = {0};
    pthread_mutex_lock(&lock);
    int active = s->active;
    if (active) {
        s->bytes += len;
        for (jsize i = 0; i < len; i++) {
            unsigned char u = (unsigned char) pcm[i];
            if (!s->has_carry) {
                s->carry = u;
                s->has_carry = 1;
            } else {
                add_sample(s, (short) (s->carry | u << 8));    /* little-endian */
                s->has_carry = 0;
            }
        }
        if (s->realtime) {
            int voiced_ms;
            sb_s(&b, "{\"error_code\":0,\"result\":");
            build_result(s, lang, &b, &voiced_ms);
            sb_s(&b, "}");
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    if (!active) return status(env, -11002, "no session started");
    return sb_done(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_getResult(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate) {
    int lang = lang_index(env, langType);
    if (lang < 0) return status(env, -11002, "unknown language");

    lang_t *s = &langs[lang];
    sb_t res = {0}, b = {0};
    int voiced_ms = 0;
    pthread_mutex_lock(&lock);
    int active = s->active;
    if (active) build_result(s, lang, &res, &voiced_ms);
    s->active = 0;
    pthread_mutex_unlock(&lock);
    if (!active) return status(env, -11002, "no session started");

    if (voiced_ms == 0) sb_s(&b, "{\"error_code\":-11000,\"message\":\"audio volume too low\",\"result\":");
    else if (voiced_ms < MIN_VOICED_MS) sb_s(&b, "{\"error_code\":-11007,\"message\":\"audio too short\",\"result\":");
    else sb_s(&b, "{\"error_code\":0,\"message\":\"\",\"result\":");
    sb_add(&b, res.p, res.n);
    sb_s(&b, "}");
    free(res.p);
    return sb_done(env, &b);
}

static void release(int lang, int model) {
    lang_t *s = &langs[lang];
    s->session = s->active = 0;
    if (model) s->model = 0;
}

/* releaseSession (model 0) and releaseModel (model 1) for one language. */
static jstring release_lang(JNIEnv *env, jstring langType, int model) {
    int lang = lang_index(env, langType);
    if (lang < 0) return status(env, -11002, "unknown language");
    pthread_mutex_lock(&lock);
    release(lang, model);
    pthread_mutex_unlock(&lock);
    return status(env, 0, "success");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_releaseSession(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate) {
    return release_lang(env, langType, 0);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_releaseModel(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate) {
    return release_lang(env, langType, 1);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_releaseModelAll(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < NLANG; i++) release(i, 1);
    pthread_mutex_unlock(&lock);
    return status(env, 0, "success");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_getArch(JNIEnv *env, jclass cls) {
    struct utsname u;
    return (*env)->NewStringUTF(env, uname(&u) == 0 ? u.machine : "");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_soeGetVersion(JNIEnv *env, jclass cls) {
    struct utsname u;
    sb_t b = {0};
    sb_printf(&b, "{\"error_code\":0,\"message\":\"success\",\"version\":\"stand-in-1.0\",\"arch\":\"%s\"}",
              uname(&u) == 0 ? u.machine : "");
    return sb_done(env, &b);
}

/* ---- com.selrarel.speech_eval_sdk.SpeechEvalAuth ---- */

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_doCheck(
        JNIEnv *env, jclass cls, jobject ctx, jstring auth) {
    return status(env, -40001, "the stand-in engine can verify no licence");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_getAndroidId(
        JNIEnv *env, jclass cls, jobject ctx) {
    char id[256] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (f != NULL) {
        if (fgets(id, sizeof id, f) == NULL) id[0] = 0;
        fclose(f);
    }
    id[strcspn(id, "\r\n")] = 0;
    if (id[0] == 0 && gethostname(id, sizeof id - 1) != 0) id[0] = 0;
    return (*env)->NewStringUTF(env, id);
}

/* ---- com.selrarel.libopus.Opus (calls are serialised by Opus.lock) ---- */

static OpusEncoder *encoder;

JNIEXPORT void JNICALL Java_com_selrarel_libopus_Opus_nativeInit(JNIEnv *env, jclass cls) {
    int err;
    if (encoder == NULL) encoder = opus_encoder_create(16000, 1, OPUS_APPLICATION_VOIP, &err);
}

/*
 * One call of n 960-sample frames returns, for n == 1, the one Opus packet as it is ("opus_raw",
 * what the caller sends as one binary frame); for n > 1, each packet preceded by its length in
 * two bytes, big-endian. An empty array on error.
 */
JNIEXPORT jbyteArray JNICALL Java_com_selrarel_libopus_Opus_nativeEncode(JNIEnv *env, jclass cls, jshortArray data) {
    jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
    int frames = len / 960;
    unsigned char *out = malloc(frames * 4002 + 1), pkt[4000];
    int n = 0;
    if (encoder != NULL && frames > 0) {
        jshort *pcm = (*env)->GetShortArrayElements(env, data, NULL);
        for (int i = 0; i < frames; i++) {
            int bytes = opus_encode(encoder, pcm + i * 960, 960, pkt, sizeof pkt);
            if (bytes < 0) {
                n = 0;
                break;
            }
            if (frames > 1) {
                out[n++] = (unsigned char) (bytes >> 8);
                out[n++] = (unsigned char) bytes;
            }
            memcpy(out + n, pkt, bytes);
            n += bytes;
        }
        (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
    }
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) out);
    free(out);
    return r;
}

JNIEXPORT void JNICALL Java_com_selrarel_libopus_Opus_nativeRelease(JNIEnv *env, jclass cls) {
    if (encoder != NULL) opus_encoder_destroy(encoder);
    encoder = NULL;
}
