/*
 * Stand-in for the app's native remote-desktop session engine (libnative-lib.so). A real RDP
 * engine is far larger than its callers need here; this one speaks a plain line protocol with
 * the stand-in PC in stubs/pc:
 *
 *   to the PC   HELLO <width> <height> <swap> <nla> <user> <password> <domain>  (tab separated)
 *               KEY <unicode> <mods>     FKEY <name> <mods>      (mods: ctrl+alt+win+shift or -)
 *               MOUSE <MOVE|LDOWN|LUP|RDOWN|RUP> <x> <y>        WHEEL <UP|DOWN>
 *   from the PC S <width> <height>       desktop size: a new framebuffer
 *               R <x> <y> <w> <h> <rrggbb>   fill a rectangle of the framebuffer
 *               N                        sign-on refused
 *
 * Lines end with '\n' and may arrive split at any byte. Modifiers (codes 66 ctrl, 67 alt,
 * 68 win, 69 shift) toggle; a non-modifier key is sent with the armed ones and releases them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_dk_zalnonia_rdp_vncxvt_##name
#define MOD_CTRL 1
#define MOD_ALT 2
#define MOD_WIN 4
#define MOD_SHIFT 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *out;
static size_t out_len, out_cap;
static char in_line[256];
static size_t in_len;
static int *fb;
static int fb_w, fb_h, new_bitmap, nla_error;
static int cfg_w, cfg_h, cfg_swap, cfg_nla, mods;
static char user[128], password[128], domain[128];

static void queue(const char *s) {
    size_t n = strlen(s);
    if (out_len + n > out_cap) {
        out_cap = (out_len + n) * 2;
        out = realloc(out, out_cap);
    }
    memcpy(out + out_len, s, n);
    out_len += n;
}

static void mods_text(char *buf) {
    buf[0] = 0;
    if (mods & MOD_CTRL) strcat(buf, "ctrl+");
    if (mods & MOD_ALT) strcat(buf, "alt+");
    if (mods & MOD_WIN) strcat(buf, "win+");
    if (mods & MOD_SHIFT) strcat(buf, "shift+");
    if (buf[0]) buf[strlen(buf) - 1] = 0; else strcpy(buf, "-");
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void apply_line(char *line) {
    int x, y, w, h;
    unsigned int rgb;
    if (sscanf(line, "S %d %d", &w, &h) == 2 && w > 0 && h > 0 && w <= 8192 && h <= 8192) {
        free(fb);
        fb = calloc((size_t) w * h, sizeof(int));
        fb_w = w;
        fb_h = h;
        new_bitmap = 1;
    } else if (sscanf(line, "R %d %d %d %d %x", &x, &y, &w, &h, &rgb) == 5 && fb != NULL) {
        for (int j = y < 0 ? 0 : y; j < y + h && j < fb_h; j++)
            for (int i = x < 0 ? 0 : x; i < x + w && i < fb_w; i++)
                fb[j * fb_w + i] = (int) (0xFF000000u | rgb);
    } else if (line[0] == 'N') {
        nla_error = 1;
    }
}

static const char *fkey_name(int code) {
    static char buf[16];
    static const char *names[] = {
        [46] = "ENTER", [49] = "PGUP", [50] = "PGDN", [51] = "UP", [52] = "DOWN", [53] = "LEFT",
        [54] = "RIGHT", [55] = "DEL", [56] = "TAB", [57] = "ESC", [59] = "CTRLALTDEL",
        [60] = "ALTTAB", [61] = "ALTF4", [62] = "HOME", [63] = "INS", [64] = "END",
        [65] = "BACKSPACE", [72] = "PRTSCN", [73] = "SCROLLLOCK", [74] = "PAUSE"};
    if (code >= 22 && code <= 33) {
        snprintf(buf, sizeof buf, "F%d", code - 21);
        return buf;
    }
    if (code >= 0 && code < 75 && names[code]) return names[code];
    snprintf(buf, sizeof buf, "K%d", code);
    return buf;
}

static void send_key(const char *kind, const char *what) {
    char m[32], line[96];
    mods_text(m);
    snprintf(line, sizeof line, "%s %s %s\n", kind, what, m);
    queue(line);
    mods = 0;
}

static void mouse(const char *what, int x, int y) {
    char line[64];
    snprintf(line, sizeof line, "MOUSE %s %d %d\n", what, x, y);
    queue(line);
}

JNIEXPORT void JNICALL FN(resetallJNI)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    out_len = in_len = 0;
    free(fb);
    fb = NULL;
    fb_w = fb_h = new_bitmap = nla_error = mods = 0;
    cfg_w = cfg_h = cfg_swap = cfg_nla = 0;
    user[0] = password[0] = domain[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(userpasswordJNI)(JNIEnv *env, jobject self, jstring u, jstring uu,
                                           jstring p, jstring d, jstring chip) {
    pthread_mutex_lock(&lock);
    copy_jstring(env, u, user, sizeof user);
    copy_jstring(env, p, password, sizeof password);
    copy_jstring(env, d, domain, sizeof domain);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(configJNI)(JNIEnv *env, jobject self, jint w, jint h, jint swap, jint nla) {
    pthread_mutex_lock(&lock);
    cfg_w = w;
    cfg_h = h;
    cfg_swap = swap;
    cfg_nla = nla;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(myconnectreplyJNI)(JNIEnv *env, jobject self) {
    char line[512];
    pthread_mutex_lock(&lock);
    snprintf(line, sizeof line, "HELLO\t%d\t%d\t%d\t%d\t%s\t%s\t%s\n", cfg_w, cfg_h, cfg_swap,
             cfg_nla, user, password, domain);
    queue(line);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL FN(anyswritedata)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jbyteArray a = (*env)->NewByteArray(env, (jsize) out_len);
    if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, (jsize) out_len, (const jbyte *) out);
    out_len = 0;
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT void JNICALL FN(dotransportingoingJNI)(JNIEnv *env, jobject self, jbyteArray data, jint length) {
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    for (jint i = 0; i < length; i++) {
        char c = (char) b[i];
        if (c == '\n') {
            in_line[in_len] = 0;
            apply_line(in_line);
            in_len = 0;
        } else if (in_len < sizeof in_line - 1) {
            in_line[in_len++] = c;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT jint JNICALL FN(anynewbitmapJNI)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int n = new_bitmap;
    new_bitmap = 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL FN(getnewbitmapwidthJNI)(JNIEnv *env, jobject self) { return fb_w; }

JNIEXPORT jint JNICALL FN(getnewbitmapheightJNI)(JNIEnv *env, jobject self) { return fb_h; }

JNIEXPORT jint JNICALL FN(getnlaerrorJNI)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int n = nla_error;
    nla_error = 0;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Copies the framebuffer through the Bitmap's own setPixels. */
JNIEXPORT void JNICALL FN(copyrealbmpJNI)(JNIEnv *env, jobject self, jobject bitmap) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jmethodID set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    pthread_mutex_lock(&lock);
    if (fb == NULL || bw != fb_w || bh != fb_h) {
        pthread_mutex_unlock(&lock);
        return;
    }
    jintArray px = (*env)->NewIntArray(env, fb_w * fb_h);
    if (px != NULL) (*env)->SetIntArrayRegion(env, px, 0, fb_w * fb_h, fb);
    pthread_mutex_unlock(&lock);
    if (px != NULL) (*env)->CallVoidMethod(env, bitmap, set, px, 0, bw, 0, 0, bw, bh);
}

JNIEXPORT void JNICALL FN(dokeypressnormalJNI)(JNIEnv *env, jobject self, jint ch) {
    char what[16];
    snprintf(what, sizeof what, "%d", ch);
    pthread_mutex_lock(&lock);
    send_key("KEY", what);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(mykeyeventJNI)(JNIEnv *env, jobject self, jint code) {
    pthread_mutex_lock(&lock);
    switch (code) {
    case 66: mods ^= MOD_CTRL; break;
    case 67: mods ^= MOD_ALT; break;
    case 68: mods ^= MOD_WIN; break;
    case 69: mods ^= MOD_SHIFT; break;
    default: send_key("FKEY", fkey_name(code));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getctrlmodeJNI)(JNIEnv *env, jobject self) { return (mods & MOD_CTRL) != 0; }

JNIEXPORT jint JNICALL FN(getaltmodeJNI)(JNIEnv *env, jobject self) { return (mods & MOD_ALT) != 0; }

JNIEXPORT jint JNICALL FN(getwinmodeJNI)(JNIEnv *env, jobject self) { return (mods & MOD_WIN) != 0; }

JNIEXPORT jint JNICALL FN(getshiftmodeJNI)(JNIEnv *env, jobject self) { return (mods & MOD_SHIFT) != 0; }

JNIEXPORT void JNICALL FN(mousewheelJNI)(JNIEnv *env, jobject self, jint i) {
    pthread_mutex_lock(&lock);
    queue(i ? "WHEEL UP\n" : "WHEEL DOWN\n");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(mousemoveJNI)(JNIEnv *env, jobject self, jint x, jint y) {
    pthread_mutex_lock(&lock);
    mouse("MOVE", x, y);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(mouseleftJNI)(JNIEnv *env, jobject self, jint x, jint y, jint k) {
    pthread_mutex_lock(&lock);
    mouse(k ? "LDOWN" : "LUP", x, y);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(mouserightJNI)(JNIEnv *env, jobject self, jint x, jint y, jint k) {
    pthread_mutex_lock(&lock);
    mouse(k ? "RDOWN" : "RUP", x, y);
    pthread_mutex_unlock(&lock);
}
