/*
 * Stand-in for the document reader's native recognition engine, library "AndroidSdk", which
 * cannot be had. It implements the JNI declarations of com.ralnevio.core.NativeWrapper plainly:
 * - 12100 licence: always refused with a message; gives the scenarios, the core version and
 *   the RFID flags;
 * - 12109 database check: computed from db.dat under the root folder and the db.json it is handed;
 * - 12105 new session (log folder), 12106 new page and 12107 deinit;
 * - 12101 video frame / 12104 still image (and processImgContainer): document position over the
 *   whole frame (a 12104 with processParam.documentPosition: those corners), the frame as the
 *   cropped document image (getRichDocumentImages), a barcode read with libzbar and, when its
 *   text is a machine-readable zone, the MRZ text fields;
 * - readRfid: SELECT of the passport application through the sender, progress, the result from
 *   the chip's status word; asks the client for PA certificates while no PKD certificate was added
 *   (add/clearPKDCertificates keep their count).
 */
#include <jni.h>
#include <zbar.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
    for (;;) {
        va_list ap;
        va_start(ap, fmt);
        int k = vsnprintf(b->p + b->n, b->cap - b->n, fmt, ap);
        va_end(ap);
        if ((size_t) k < b->cap - b->n) { b->n += k; return; }
        b->cap = 2 * b->cap + k + 256;
        b->p = realloc(b->p, b->cap);
    }
}

static void putstr(Buf *b, const char *s, size_t len) {
    put(b, "\"");
    for (size_t i = 0; i < len; i++) {
        unsigned char c = s[i];
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c == '\n') put(b, "\\n");
        else if (c < 0x20) put(b, "\\u%04x", c);
        else put(b, "%c", c);
    }
    put(b, "\"");
}

static void putb64(Buf *b, const unsigned char *d, size_t n) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    put(b, "\"");
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        put(b, "%c%c%c%c", t[v >> 18], t[v >> 12 & 63], i + 1 < n ? t[v >> 6 & 63] : '=', i + 2 < n ? t[v & 63] : '=');
    }
    put(b, "\"");
}

static jstring reply(JNIEnv *e, Buf *b) {
    jstring s = (*e)->NewStringUTF(e, b->p ? b->p : "");
    free(b->p);
    return s;
}

/* Input: the value after "key": (first match from s on), or NULL. */
static const char *jkey(const char *s, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = s ? strstr(s, pat) : NULL;
    if (!p) return NULL;
    p += strlen(pat);
    while (*p == ' ' || *p == ':') p++;
    return p;
}

static int jnum(const char *s, const char *key, int def) {
    const char *p = jkey(s, key);
    if (!p) return def;
    if (*p == '"') p++;
    return (int) strtol(p, NULL, 10);
}

static int jtext(const char *s, const char *key, char *out, size_t n) {
    const char *p = jkey(s, key);
    size_t k = 0;
    if (!p || *p != '"') return 0;
    for (p++; *p && *p != '"' && k + 1 < n; p++) out[k++] = *p == '\\' ? *++p : *p;
    out[k] = 0;
    return 1;
}

static char root[1024];
static int session;

static void readRoot(const char *json) {
    jtext(jkey(json, "initParam"), "rootFilePath", root, sizeof root);
}

static int exists(const char *dir, const char *name) {
    char path[1200];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return access(path, F_OK) == 0;
}

/* ------------------------------------------------------------------ licence and database */

static const struct { const char *name, *caption, *desc; int uv, series; } scenarios[] = {
    {"Mrz", "MRZ", "Machine-readable zone", 0, 1},
    {"Locate", "Locate", "Document position", 0, 1},
    {"Capture", "Capture", "Image only", 0, 0},
    {"FullAuth", "Full authentication", "Full process with UV light", 1, 1},
};
#define NSCENARIOS (int) (sizeof scenarios / sizeof scenarios[0])

static void licence(Buf *b, int size) {
    const double kwh = 1.42; /* passport page, width to height */
    put(b, "{\"license\":{\"status\":false,\"message\":\"%s\",\"showLogo\":true,\"info\":{\"rfid\":true}},"
        "\"initialized\":{\"rfid\":true},\"coreInfo\":{\"CoreVersion\":\"stand-in\",\"CoreMode\":\"standin\"},"
        "\"scenario\":[", size ? "License is not valid: no key of this engine accepts it" : "License is empty");
    for (int i = 0; i < NSCENARIOS; i++)
        put(b, "%s{\"name\":\"%s\",\"caption\":\"%s\",\"desc\":\"%s\",\"multiPageOff\":1,\"frameOrientation\":0,"
            "\"frameKWHLandscape\":%.3f,\"frameKWHPortrait\":%.3f,\"frameKWHDoublePageSpreadLandscape\":%.3f,"
            "\"frameKWHDoublePageSpreadPortrait\":%.3f,\"UVTorch\":%s,\"faceExt\":0,\"seriesProcessMode\":%s,"
            "\"manualCrop\":false}", i ? "," : "", scenarios[i].name, scenarios[i].caption, scenarios[i].desc,
            kwh, 1 / kwh, kwh / 2, 2 / kwh, scenarios[i].uv ? "true" : "false", scenarios[i].series ? "true" : "false");
    put(b, "]}");
}

static int uvScenario(const char *name) {
    for (int i = 0; i < NSCENARIOS; i++)
        if (!strcmp(name, scenarios[i].name)) return scenarios[i].uv;
    return 0;
}

static void database(Buf *b, const char *json) {
    char url[2048], hash[64];
    readRoot(json);
    int have = root[0] && (exists(root, "db.dat") || exists(root, "update/db.dat"));
    put(b, "{\"downloadDbJson\":%s", have ? "false" : "true");
    if (jtext(json, "url", url, sizeof url)) { put(b, ",\"url\":"); putstr(b, url, strlen(url)); }
    if (jtext(json, "hash", hash, sizeof hash)) put(b, ",\"hash\":\"%s\"", hash);
    put(b, "}");
}

/* ------------------------------------------------------------------ recognition */

typedef struct { unsigned char *px; int w, h, light, page; } Page;
static Page pages[16];
static int npages;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void clearPages(void) {
    for (int i = 0; i < npages; i++) free(pages[i].px);
    npages = 0;
}

static void container(Buf *b, int type, int light, int page) {
    put(b, "%s{\"result_type\":%d,\"light\":%d,\"page_idx\":%d,", b->p[b->n - 1] == '[' ? "" : ",", type, light, page);
}

static void point(Buf *b, const char *name, int x, int y) {
    put(b, "\"%s\":{\"x\":%d,\"y\":%d},", name, x, y);
}

static void textField(Buf *b, int type, const char *text, size_t len, const int *r) {
    put(b, "%s{\"wFieldType\":%d,\"wLCID\":0,\"Buf_Text\":", b->p[b->n - 1] == '[' ? "" : ",", type);
    putstr(b, text, len);
    put(b, ",\"FieldRect\":{\"left\":%d,\"top\":%d,\"right\":%d,\"bottom\":%d}}", r[0], r[1], r[2], r[3]);
}

static size_t trimFiller(const char *s, size_t n) {
    while (n && s[n - 1] == '<') n--;
    return n;
}

static char dateFormat[32];

/* An MRZ date (YYMMDD) in processParam's dateFormat (dd, mm, yy, yyyy; default mm/dd/yy); a birth
 * year later than this year is of the last century, an expiry year of this one. */
static void date(Buf *b, int type, const char *d, const int *r) {
    const char *f = dateFormat[0] ? dateFormat : "mm/dd/yy";
    char out[40];
    size_t k = 0;
    time_t now = time(NULL);
    int yy = (d[0] - '0') * 10 + d[1] - '0', thisYear = localtime(&now)->tm_year % 100;
    for (; *f && k + 5 < sizeof out; f++) {
        char c = *f | 0x20;
        if ((c == 'd' || c == 'm') && (f[1] | 0x20) == c) {
            memcpy(out + k, d + (c == 'd' ? 4 : 2), 2), k += 2, f++;
        } else if (c == 'y' && (f[1] | 0x20) == 'y') {
            int full = !strncasecmp(f, "yyyy", 4);
            k += sprintf(out + k, full ? "%d" : "%02d", full ? (type == 5 && yy > thisYear ? 1900 : 2000) + yy : yy);
            f += full ? 3 : 1;
        } else out[k++] = *f;
    }
    textField(b, type, out, k, r);
}

/* The names field: surname<<given<names; fillers read as spaces. */
static void names(Buf *b, const char *s, size_t n, const int *r) {
    char buf[64];
    size_t k = 0, i = 0;
    n = trimFiller(s, n);
    for (; i < n && !(s[i] == '<' && i + 1 < n && s[i + 1] == '<'); i++) buf[k++] = s[i] == '<' ? ' ' : s[i];
    textField(b, 8, buf, k, r);
    for (k = 0, i += 2; i < n; i++) buf[k++] = s[i] == '<' ? ' ' : s[i];
    textField(b, 9, buf, k, r);
}

/* MRZ fields of text t: 2 lines of 44 (passport) or 3 of 30 (ID card); nothing if it is no MRZ. */
static void mrz(Buf *b, const char *t, int light, int page, const int *r) {
    const char *l[3] = {"", "", ""}, *p = t;
    int n = 0, len = -1;
    char mrzText[100];
    while (*p) {
        int k = (int) strcspn(p, "\r\n");
        if (n == 3 || (len >= 0 && k != len)) return;
        l[n++] = p, len = k;
        p += k;
        p += strspn(p, "\r\n");
    }
    if (!((n == 2 && len == 44) || (n == 3 && len == 30))) return;
    for (int i = 0; i < n * len; i++) {
        char c = l[i / len][i % len];
        if (!(c == '<' || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) return;
    }
    snprintf(mrzText, sizeof mrzText, n == 2 ? "%.44s^%.44s" : "%.30s^%.30s^%.30s", l[0], l[1], l[2]);
    container(b, 3, light, page);
    put(b, "\"DocVisualExtendedInfo\":{\"pArrayFields\":[");
    if (n == 2) {
        textField(b, 2, l[1], trimFiller(l[1], 9), r);
        date(b, 3, l[1] + 21, r);
        date(b, 5, l[1] + 13, r);
        names(b, l[0] + 5, 39, r);
    } else {
        textField(b, 2, l[0] + 5, trimFiller(l[0] + 5, 9), r);
        date(b, 3, l[1] + 8, r);
        date(b, 5, l[1], r);
        names(b, l[2], 30, r);
    }
    textField(b, 51, mrzText, strlen(mrzText), r);
    put(b, "]}}");
}

static int barcodeType(zbar_symbol_type_t t) {
    return t == ZBAR_PDF417 ? 5 : (int) t;
}

/* Reads the barcodes of a grey frame; returns 1 when one was found. */
static int barcodes(Buf *b, unsigned char *grey, int w, int h, int light, int page) {
    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_t *img = zbar_image_create();
    int found = 0;
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
    zbar_image_set_format(img, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(img, w, h);
    zbar_image_set_data(img, grey, (unsigned long) w * h, NULL);
    if (zbar_scan_image(scanner, img) > 0) {
        const zbar_symbol_t *s = zbar_image_first_symbol(img);
        const char *data = zbar_symbol_get_data(s);
        unsigned len = zbar_symbol_get_data_length(s);
        int r[4] = {w, h, 0, 0};
        for (unsigned i = 0; i < zbar_symbol_get_loc_size(s); i++) {
            int x = zbar_symbol_get_loc_x(s, i), y = zbar_symbol_get_loc_y(s, i);
            if (x < r[0]) r[0] = x;
            if (y < r[1]) r[1] = y;
            if (x > r[2]) r[2] = x;
            if (y > r[3]) r[3] = y;
        }
        container(b, 5, light, page);
        put(b, "\"DocBarCodeInfo\":{\"pArrayFields\":[{\"bcCodeResult\":0,\"bcType_DECODE\":%d,"
            "\"page_idx\":%d,\"bcDataModule\":[{\"mData\":", barcodeType(zbar_symbol_get_type(s)), page);
        putb64(b, (const unsigned char *) data, len);
        put(b, "}]}]}}");
        mrz(b, data, light, page, r);
        found = 1;
    }
    zbar_image_destroy(img);
    zbar_image_scanner_destroy(scanner);
    return found;
}

/* "Locate" and "Capture" only find and take the document */
static int locateOnly(const char *scn) {
    return !strcmp(scn, "Locate") || !strcmp(scn, "Capture");
}

static const char *const corners[] = {"leftTop", "rightTop", "leftBottom", "rightBottom"};

/* One page: type 254 is ARGB_8888 (4 bytes a pixel), any other type a camera frame whose first
 * w*h bytes are the luminance (NV21). Adds its containers to b, keeps the page's pixels. The
 * document lies at the corners of pos (a documentPosition) when given, else over the whole frame. */
static int recognize(Buf *b, const unsigned char *d, size_t len, int w, int h, int type, int light, int page,
                     const char *scn, const char *pos) {
    size_t n = (size_t) w * h;
    if (w <= 0 || h <= 0 || len < (type == 254 ? n * 4 : n)) return 0;
    unsigned char *grey = malloc(n), *px = malloc(n * 4);
    for (size_t i = 0; i < n; i++) {
        if (type == 254) {
            /* bytes 1 and 2 are colour channels in both RGBA and ARGB byte orders */
            grey[i] = (d[4 * i + 1] + d[4 * i + 2]) / 2;
            memcpy(px + 4 * i, d + 4 * i, 4);
        } else {
            grey[i] = d[i];
            memset(px + 4 * i, d[i], 3);
            px[4 * i + 3] = 255;
        }
    }
    if (npages < 16) pages[npages++] = (Page) {px, w, h, light, page};
    else free(px);
    int x[4] = {0, w, 0, w}, y[4] = {0, 0, h, h}, x0 = 0, y0 = 0, x1 = 0, y1 = 0;
    for (int i = 0; i < 4; i++) {
        x[i] = jnum(jkey(pos, corners[i]), "x", x[i]), y[i] = jnum(jkey(pos, corners[i]), "y", y[i]);
        if (!i || x[i] < x0) x0 = x[i];
        if (!i || y[i] < y0) y0 = y[i];
        if (!i || x[i] > x1) x1 = x[i];
        if (!i || y[i] > y1) y1 = y[i];
    }
    container(b, 85, light, page);
    put(b, "\"DocumentPosition\":{\"docFormat\":0,\"width\":%d,\"height\":%d,", x1 - x0, y1 - y0);
    point(b, "center", (x0 + x1) / 2, (y0 + y1) / 2);
    for (int i = 0; i < 4; i++) point(b, corners[i], x[i], y[i]);
    put(b, "\"objArea\":100,\"objIntAngleDev\":0}}");
    int found = !locateOnly(scn) && barcodes(b, grey, w, h, light, page);
    free(grey);
    return found;
}

static void begin(Buf *b) {
    put(b, "{\"ContainerList\":{\"List\":[");
}

static void end(Buf *b, int finished) {
    put(b, "]},\"ProcessingFinished\":%d}", finished);
}

static void scenarioOf(const char *json, char *out, size_t n) {
    if (!jtext(jkey(json, "processParam"), "dateFormat", dateFormat, sizeof dateFormat)) dateFormat[0] = 0;
    if (!jtext(jkey(json, "processParam"), "scenario", out, n)) out[0] = 0;
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_process(JNIEnv *e, jclass c, jobject ctx, jint cmd,
                                                                       jbyteArray buffer, jstring jjson) {
    const char *json = jjson ? (*e)->GetStringUTFChars(e, jjson, NULL) : NULL;
    Buf b = {0};
    char scn[128];
    switch (cmd) {
        case 12100:
            readRoot(json);
            licence(&b, buffer ? (*e)->GetArrayLength(e, buffer) : 0);
            break;
        case 12109:
            database(&b, json);
            break;
        case 12105: { /* a new session logs into a folder of its own when logs are on */
            char folder[1200] = "";
            const char *logs = jkey(jkey(json, "processParam"), "logs");
            if (logs && !strncmp(logs, "true", 4)) snprintf(folder, sizeof folder, "%s/logs/session%d", root, ++session);
            put(&b, "{\"sessionLogFolder\":");
            putstr(&b, folder, strlen(folder));
            put(&b, "}");
            break;
        }
        case 12101:
        case 12104: {
            const char *in = jkey(json, "imageInputParam");
            scenarioOf(json, scn, sizeof scn);
            jsize len = buffer ? (*e)->GetArrayLength(e, buffer) : 0;
            jbyte *d = buffer ? (*e)->GetByteArrayElements(e, buffer, NULL) : NULL;
            pthread_mutex_lock(&lock);
            clearPages();
            begin(&b);
            int found = d && recognize(&b, (unsigned char *) d, len, jnum(in, "width", 0), jnum(in, "height", 0),
                                       jnum(in, "type", 254), 6, 0, scn,
                                       cmd == 12104 ? jkey(jkey(json, "processParam"), "documentPosition") : NULL);
            pthread_mutex_unlock(&lock);
            if (d) (*e)->ReleaseByteArrayElements(e, buffer, d, JNI_ABORT);
            /* a still image is finished; a video frame only once its code is read */
            /* a UV scenario asks the camera for its UV and white-light set */
            if (cmd == 12101 && uvScenario(scn)) put(&b, "]},\"lightType\":[128,6],\"ProcessingFinished\":0}");
            else end(&b, cmd == 12104 || found || locateOnly(scn));
            break;
        }
        default: /* 12106 new page, 12107 deinit: nothing to answer */
            break;
    }
    if (json) (*e)->ReleaseStringUTFChars(e, jjson, json);
    return reply(e, &b);
}

static jfieldID field(JNIEnv *e, jclass c, const char *name, const char *sig) {
    return (*e)->GetFieldID(e, c, name, sig);
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_processImgContainer(JNIEnv *e, jclass c, jobject ctx,
        jint cmd, jobjectArray images, jstring jjson, jbyteArray buffer) {
    const char *json = jjson ? (*e)->GetStringUTFChars(e, jjson, NULL) : NULL;
    jclass ir = (*e)->FindClass(e, "com/ralnevio/core/ImageResult");
    Buf b = {0};
    char scn[128];
    scenarioOf(json, scn, sizeof scn);
    pthread_mutex_lock(&lock);
    clearPages();
    begin(&b);
    for (jsize i = 0; images && i < (*e)->GetArrayLength(e, images); i++) {
        jobject im = (*e)->GetObjectArrayElement(e, images, i);
        jbyteArray px = im ? (*e)->GetObjectField(e, im, field(e, ir, "imgBytes", "[B")) : NULL;
        if (!px) continue;
        jbyte *d = (*e)->GetByteArrayElements(e, px, NULL);
        recognize(&b, (unsigned char *) d, (*e)->GetArrayLength(e, px),
                  (*e)->GetIntField(e, im, field(e, ir, "width", "I")), (*e)->GetIntField(e, im, field(e, ir, "height", "I")),
                  (*e)->GetIntField(e, im, field(e, ir, "type", "I")), (*e)->GetIntField(e, im, field(e, ir, "light", "I")),
                  (*e)->GetIntField(e, im, field(e, ir, "pageIndex", "I")), scn, NULL);
        (*e)->ReleaseByteArrayElements(e, px, d, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    end(&b, 1);
    if (json) (*e)->ReleaseStringUTFChars(e, jjson, json);
    return reply(e, &b);
}

/* The pages of the last recognition, as ImageResult with raw ARGB_8888 pixels. */
JNIEXPORT jobjectArray JNICALL Java_com_ralnevio_core_NativeWrapper_getRichDocumentImages(JNIEnv *e, jclass c, jobject ctx) {
    jclass ir = (*e)->FindClass(e, "com/ralnevio/core/ImageResult");
    jmethodID init = (*e)->GetMethodID(e, ir, "<init>", "()V");
    pthread_mutex_lock(&lock);
    jobjectArray out = (*e)->NewObjectArray(e, npages, ir, NULL);
    for (int i = 0; i < npages; i++) {
        Page *p = &pages[i];
        jobject im = (*e)->NewObject(e, ir, init);
        jbyteArray px = (*e)->NewByteArray(e, p->w * p->h * 4);
        (*e)->SetByteArrayRegion(e, px, 0, p->w * p->h * 4, (jbyte *) p->px);
        (*e)->SetObjectField(e, im, field(e, ir, "imgBytes", "[B"), px);
        (*e)->SetIntField(e, im, field(e, ir, "type", "I"), 254);
        (*e)->SetIntField(e, im, field(e, ir, "light", "I"), p->light);
        (*e)->SetIntField(e, im, field(e, ir, "pageIndex", "I"), p->page);
        (*e)->SetIntField(e, im, field(e, ir, "width", "I"), p->w);
        (*e)->SetIntField(e, im, field(e, ir, "height", "I"), p->h);
        (*e)->SetObjectArrayElement(e, out, i, im);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

/* ------------------------------------------------------------------ chip reading */

static jobject sender;
static int certificates;

JNIEXPORT void JNICALL Java_com_ralnevio_core_NativeWrapper_setSender(JNIEnv *e, jobject self, jobject s) {
    if (sender) (*e)->DeleteGlobalRef(e, sender);
    sender = s ? (*e)->NewGlobalRef(e, s) : NULL;
}

JNIEXPORT void JNICALL Java_com_ralnevio_core_NativeWrapper_addPKDCertificates(JNIEnv *e, jobject self, jobjectArray a) {
    certificates += a ? (*e)->GetArrayLength(e, a) : 0;
}

JNIEXPORT void JNICALL Java_com_ralnevio_core_NativeWrapper_clearPKDCertificates(JNIEnv *e, jobject self) {
    certificates = 0;
}

static jbyteArray bytes(JNIEnv *e, const void *d, int n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, d);
    return a;
}

/* Sends a request through the Java sender; returns its answer or NULL. */
static jobject send(JNIEnv *e, int command, const char *json, const unsigned char *buf, int n) {
    if (!sender) return NULL;
    jclass rc = (*e)->FindClass(e, "com/ralnevio/core/RequestResponse");
    jobject rr = (*e)->NewObject(e, rc, (*e)->GetMethodID(e, rc, "<init>", "()V"));
    (*e)->SetIntField(e, rr, field(e, rc, "command", "I"), command);
    if (json) (*e)->SetObjectField(e, rr, field(e, rc, "json", "[B"), bytes(e, json, strlen(json)));
    if (buf) (*e)->SetObjectField(e, rr, field(e, rc, "buffer", "[B"), bytes(e, buf, n));
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, sender), "send",
                                    "(Lcom/ralnevio/core/RequestResponse;)Lcom/ralnevio/core/RequestResponse;");
    jobject r = (*e)->CallObjectMethod(e, sender, m, rr);
    if ((*e)->ExceptionCheck(e)) {
        (*e)->ExceptionClear(e);
        return NULL;
    }
    return r;
}

static void progress(JNIEnv *e, int code, int value) {
    char json[64];
    snprintf(json, sizeof json, "{\"code\":%d,\"value\":%d}", code, value);
    send(e, 101, json, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_com_ralnevio_core_NativeWrapper_readRfid(JNIEnv *e, jobject self, jstring json) {
    /* SELECT the ICAO passport application (AID A0000002471001) */
    static const unsigned char select[] = {0x00, 0xA4, 0x04, 0x0C, 0x07, 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    int sw = 0x6F00;
    Buf b = {0};
    progress(e, 0x00010000, 0);
    jobject r = send(e, 100, NULL, select, sizeof select);
    if (r) {
        jclass rc = (*e)->GetObjectClass(e, r);
        jbyteArray ans = (*e)->GetObjectField(e, r, field(e, rc, "buffer", "[B"));
        jsize n = ans ? (*e)->GetArrayLength(e, ans) : 0;
        if ((*e)->GetIntField(e, r, field(e, rc, "command", "I")) == 0 && n >= 2) {
            unsigned char s[2];
            (*e)->GetByteArrayRegion(e, ans, n - 2, 2, (jbyte *) s);
            sw = s[0] << 8 | s[1];
        }
    }
    /* passive authentication needs certificates: ask the client when none were added */
    if (sw == 0x9000 && certificates == 0)
        send(e, 102, "{\"SDK_Scenario_Step\":{\"SDK_Request\":{\"@Type\":\"PA_Resources\",\"Issuer\":{},"
                     "\"SerialNumber\":{\"#text\":\"00\"}}}}", NULL, 0);
    progress(e, 0x00010000, 100);
    put(&b, "{\"ProcessingFinished\":1,\"resultRfid\":%d,\"ContainerList\":{\"List\":[]}}", sw == 0x9000 ? 1 : sw);
    return reply(e, &b);
}
