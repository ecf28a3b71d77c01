/*
 * libdrataza_HLSdownload: the native engine behind both parts' HTTPStreamingGateway.
 * It prepares HLS streams and downloads them for offline use; every request goes through libcurl.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <curl/curl.h>
#include <dirent.h>
#include <errno.h>
#include <ftw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_drataza_downloader_HTTPStreamingGateway_##name
#define SDK_VERSION "1.0.0"
#define MAX_VERSION 7 /* the highest #EXT-X-VERSION that the parser reads */
#define RETRIES 3
#define PEM_TYPE 0
#define DER_TYPE 1

enum { PREPARED = 0, INFO = 100, ERROR = 200 };
enum { NETWORK_DOWN = 101, NETWORK_BACK, PROGRESS, COMPLETED, SPEED = 106, KEYS_STARTED = 108, KEYS_COMPLETED };
enum { E_UNKNOWN = 200, E_NETWORK_BROKEN, E_NOMORESPACE, E_VERSION, E_LIVE, E_BAD_URL, E_CACHE };
/* the session's strings */
enum { URI, ROOT, APP_PATH, LICENCE_PATH, UID, LOCAL_URL, COMPANY, BOOT, COOKIE, USER, PASSWORD, HEADER, PROXY, CA, CA_PEM, CERT, KEY, NSTR };

typedef struct { int bw; char *uri; } Quality;
typedef struct { char *name, *lang, *uri; int audio, def, forced, chosen; } Rendition;
typedef struct { int n, nk; char **uri, **keys; double *dur; } Media;
typedef struct { char tag[16]; const char *url; Media m; } Part;

typedef struct Session {
    jobject ref; /* the WeakReference handed to Nsetup */
    pthread_mutex_t mu;
    pthread_t thread;
    int joinable, stop, renew;
    void (*job)(struct Session *, CURL *);
    char *str[NSTR];
    int id, certType, keyType, keyTime;
    Quality *q;
    int nq, sel, duration;
    Rendition *r;
    int nr;
} Session;

typedef struct { char *p; size_t n; FILE *f; int err; } Buf;

static JavaVM *jvm;
static jclass gClass;
static jfieldID gContext;
static jmethodID gPost;
static Session **sessions;
static int nSessions;
static pthread_mutex_t gmu = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    curl_global_init(CURL_GLOBAL_ALL);
    return JNI_VERSION_1_6;
}

static void throwNew(JNIEnv *e, const char *cls, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, cls), msg);
}

static Session *lookup(JNIEnv *e, jobject t) {
    int h = (*e)->GetIntField(e, t, gContext);
    pthread_mutex_lock(&gmu);
    Session *s = h > 0 && h <= nSessions ? sessions[h - 1] : NULL;
    pthread_mutex_unlock(&gmu);
    return s;
}

static Session *get(JNIEnv *e, jobject t) {
    Session *s = lookup(e, t);
    if (!s) throwNew(e, "java/lang/IllegalStateException", "the gateway is not set up");
    return s;
}

static char *str(JNIEnv *e, jstring v) {
    if (!v) return NULL;
    const char *u = (*e)->GetStringUTFChars(e, v, NULL);
    char *r = strdup(u);
    (*e)->ReleaseStringUTFChars(e, v, u);
    return r;
}

static void put(Session *s, int k, char *v) {
    pthread_mutex_lock(&s->mu);
    free(s->str[k]);
    s->str[k] = v;
    pthread_mutex_unlock(&s->mu);
}

static void set(JNIEnv *e, jobject t, int k, jstring v) {
    Session *s = get(e, t);
    if (s) put(s, k, str(e, v));
}

static void post(Session *s, int what, int arg1, int arg2) {
    JNIEnv *e;
    (*jvm)->GetEnv(jvm, (void **)&e, JNI_VERSION_1_6);
    (*e)->CallStaticVoidMethod(e, gClass, gPost, s->ref, what, arg1, arg2, NULL);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

/* ---- workers: one at a time per session ---- */

static void *work(void *arg) {
    Session *s = arg;
    JNIEnv *e;
    (*jvm)->AttachCurrentThread(jvm, (void **)&e, NULL);
    CURL *c = curl_easy_init();
    s->job(s, c);
    curl_easy_cleanup(c);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Stops the worker after its current request and waits for it. */
static void join(Session *s) {
    s->stop = 1;
    if (s->joinable) pthread_join(s->thread, NULL);
    s->joinable = s->stop = 0;
}

static void run(Session *s, void (*job)(Session *, CURL *), int renew) {
    join(s);
    s->job = job;
    s->renew = renew;
    s->joinable = !pthread_create(&s->thread, NULL, work, s);
}

static void freeStream(Quality *q, int nq, Rendition *r, int nr) {
    for (int i = 0; i < nq; i++) free(q[i].uri);
    for (int i = 0; i < nr; i++) {
        free(r[i].name);
        free(r[i].lang);
        free(r[i].uri);
    }
    free(q);
    free(r);
}

/* Stops the worker and forgets the stream; paths, identifiers and request settings stay. */
static void forget(Session *s) {
    join(s);
    pthread_mutex_lock(&s->mu);
    freeStream(s->q, s->nq, s->r, s->nr);
    free(s->str[URI]);
    s->q = NULL;
    s->r = NULL;
    s->str[URI] = NULL;
    s->nq = s->nr = s->duration = 0;
    s->sel = -1;
    pthread_mutex_unlock(&s->mu);
}

/* ---- HTTP ---- */

static size_t sink(char *d, size_t size, size_t n, void *u) {
    Buf *b = u;
    n *= size;
    if (b->f) {
        if (fwrite(d, 1, n, b->f) == n) return n;
        b->err = errno ? errno : EIO;
        return 0;
    }
    b->p = realloc(b->p, b->n + n + 1);
    memcpy(b->p + b->n, d, n);
    b->n += n;
    b->p[b->n] = 0;
    return n;
}

static const char *certType(int type) {
    return type == DER_TYPE ? "DER" : "PEM";
}

/* Fetches url into b with the session's request settings: 0 when it worked, else curl's code or the HTTP status. */
static int fetch(Session *s, CURL *c, const char *url, Buf *b) {
    struct curl_slist *h = NULL;
    struct stat st;
    long code = 0;
    curl_easy_reset(c);
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_LIMIT, 1L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_TIME, 20L);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, sink);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, b);
    pthread_mutex_lock(&s->mu);
    char **v = s->str;
    if (v[COOKIE]) curl_easy_setopt(c, CURLOPT_COOKIE, v[COOKIE]);
    if (v[USER]) {
        curl_easy_setopt(c, CURLOPT_HTTPAUTH, (long)CURLAUTH_DIGEST);
        curl_easy_setopt(c, CURLOPT_USERNAME, v[USER]);
        curl_easy_setopt(c, CURLOPT_PASSWORD, v[PASSWORD] ? v[PASSWORD] : "");
    }
    if (v[HEADER]) curl_easy_setopt(c, CURLOPT_HTTPHEADER, h = curl_slist_append(NULL, v[HEADER]));
    if (v[PROXY]) curl_easy_setopt(c, CURLOPT_PROXY, v[PROXY]);
    if (v[CA_PEM]) {
        struct curl_blob blob = { v[CA_PEM], strlen(v[CA_PEM]), CURL_BLOB_COPY };
        curl_easy_setopt(c, CURLOPT_CAINFO_BLOB, &blob);
    } else if (v[CA]) {
        curl_easy_setopt(c, !stat(v[CA], &st) && S_ISDIR(st.st_mode) ? CURLOPT_CAPATH : CURLOPT_CAINFO, v[CA]);
    }
    if (v[CERT]) {
        curl_easy_setopt(c, CURLOPT_SSLCERT, v[CERT]);
        curl_easy_setopt(c, CURLOPT_SSLCERTTYPE, certType(s->certType));
    }
    if (v[KEY]) {
        curl_easy_setopt(c, CURLOPT_SSLKEY, v[KEY]);
        curl_easy_setopt(c, CURLOPT_SSLKEYTYPE, certType(s->keyType));
    }
    pthread_mutex_unlock(&s->mu);
    int rc = curl_easy_perform(c);
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &code);
    curl_slist_free_all(h);
    return rc ? rc : code >= 400 ? (int)code : 0;
}

/* A DER certificate file as PEM text, which is what curl's CA bundle takes. */
static char *derToPem(const char *path) {
    static const char *b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char d[16384];
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t n = fread(d, 1, sizeof d, f);
    fclose(f);
    char *o = malloc(n * 2 + 64), *p = o + sprintf(o, "-----BEGIN CERTIFICATE-----\n");
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
        for (size_t k = 0; k < 4; k++) *p++ = k <= n - i ? b64[v >> (18 - 6 * k) & 63] : '=';
        if ((i + 3) % 48 == 0) *p++ = '\n';
    }
    sprintf(p, "%s-----END CERTIFICATE-----\n", p[-1] == '\n' ? "" : "\n");
    return o;
}

/* ---- playlists ---- */

/* The value of attribute k in a tag line, unquoted, or NULL. */
static char *attr(const char *l, const char *k) {
    const char *p = strchr(l, ':');
    size_t n = strlen(k);
    while (p && *p) {
        p++;
        if (!strncmp(p, k, n) && p[n] == '=') {
            p += n + 1;
            const char *end = *p == '"' ? strchr(++p, '"') : p + strcspn(p, ",");
            return end ? strndup(p, end - p) : NULL;
        }
        for (int quoted = 0; *p && (quoted || *p != ','); p++) {
            if (*p == '"') quoted = !quoted;
        }
    }
    return NULL;
}

static int yes(char *v) {
    int y = v && !strcmp(v, "YES");
    free(v);
    return y;
}

static char *resolve(const char *base, const char *rel) {
    CURLU *u = curl_url();
    char *out = NULL, *r = NULL;
    if (!curl_url_set(u, CURLUPART_URL, base, 0) && !curl_url_set(u, CURLUPART_URL, rel, 0)
            && !curl_url_get(u, CURLUPART_URL, &out, 0)) {
        r = strdup(out);
    }
    curl_free(out);
    curl_url_cleanup(u);
    return r ? r : strdup(rel);
}

/* 0 when a playlist can be downloaded, else the DOWNLOADER_ERROR_* code that says why not. */
static int check(const char *t, int media) {
    const char *v;
    if (!t || strncmp(t, "#EXTM3U", 7)) return E_BAD_URL;
    if ((v = strstr(t, "#EXT-X-VERSION:")) && atoi(v + 15) > MAX_VERSION) return E_VERSION;
    if (strstr(t, "#EXT-X-ALLOW-CACHE:NO")) return E_CACHE;
    if (media && !strstr(t, "#EXT-X-ENDLIST")) return E_LIVE;
    return 0;
}

static void push(char ***list, int *n, char *v) {
    *list = realloc(*list, (*n + 1) * sizeof **list);
    (*list)[(*n)++] = v;
}

static void addSegment(Media *m, char *uri, double d) {
    m->dur = realloc(m->dur, (m->n + 1) * sizeof *m->dur);
    m->dur[m->n] = d;
    push(&m->uri, &m->n, uri);
}

/* Reads a media playlist: segments (an EXT-X-MAP counts as one of no duration) and AES-128 keys,
 * their URIs resolved against base, or left out when base is NULL. */
static void parseMedia(const char *text, const char *base, Media *m) {
    char *t = strdup(text), *save, *l, *u;
    double d = 0;
    memset(m, 0, sizeof *m);
    for (l = strtok_r(t, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
        int map = !strncmp(l, "#EXT-X-MAP:", 11);
        if (!strncmp(l, "#EXTINF:", 8)) {
            d = atof(l + 8);
        } else if (map || !strncmp(l, "#EXT-X-KEY:", 11)) {
            char *method = map ? NULL : attr(l, "METHOD");
            int aes = method && !strcmp(method, "AES-128");
            free(method);
            if ((map || aes) && (u = attr(l, "URI"))) {
                char *abs = base ? resolve(base, u) : NULL;
                free(u);
                if (aes) push(&m->keys, &m->nk, abs);
                else addSegment(m, abs, 0);
            }
        } else if (*l != '#') {
            addSegment(m, base ? resolve(base, l) : NULL, d);
            d = 0;
        }
    }
    free(t);
}

static void freeMedia(Media *m) {
    for (int i = 0; i < m->n; i++) free(m->uri[i]);
    for (int i = 0; i < m->nk; i++) free(m->keys[i]);
    free(m->uri);
    free(m->keys);
    free(m->dur);
    memset(m, 0, sizeof *m);
}

static double total(const Media *m) {
    double d = 0;
    for (int i = 0; i < m->n; i++) d += m->dur[i];
    return d;
}

/* ---- prepare ---- */

static void prepare(Session *s, CURL *c) {
    pthread_mutex_lock(&s->mu);
    char *url = strdup(s->str[URI]);
    pthread_mutex_unlock(&s->mu);
    Buf b = { 0 }, mb = { 0 };
    Quality *q = NULL;
    Rendition *r = NULL;
    Media m = { 0 };
    int nq = 0, nr = 0, bw = -1;
    int rc = fetch(s, c, url, &b), err = rc ? E_BAD_URL : check(b.p, 0);
    int master = !err && strstr(b.p, "#EXT-X-STREAM-INF");
    if (master) {
        char *save, *l;
        for (l = strtok_r(b.p, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save)) {
            if (!strncmp(l, "#EXT-X-STREAM-INF:", 18)) {
                char *v = attr(l, "BANDWIDTH");
                bw = v ? atoi(v) : 0;
                free(v);
            } else if (!strncmp(l, "#EXT-X-MEDIA:", 13)) {
                char *type = attr(l, "TYPE"), *u = attr(l, "URI");
                if (type && (!strcmp(type, "AUDIO") || !strcmp(type, "SUBTITLES"))) {
                    r = realloc(r, (nr + 1) * sizeof *r);
                    r[nr++] = (Rendition) { attr(l, "NAME"), attr(l, "LANGUAGE"), u ? resolve(url, u) : NULL,
                        !strcmp(type, "AUDIO"), yes(attr(l, "DEFAULT")), yes(attr(l, "FORCED")), 0 };
                }
                free(type);
                free(u);
            } else if (*l != '#' && bw >= 0) {
                q = realloc(q, (nq + 1) * sizeof *q);
                q[nq++] = (Quality) { bw, resolve(url, l) };
                bw = -1;
            }
        }
    } else if (!err) {
        q = malloc(sizeof *q);
        q[nq++] = (Quality) { 0, strdup(url) };
    }
    if (!err && !nq) err = E_BAD_URL;
    /* a media playlist given directly is already in b */
    if (!err && master && (rc = fetch(s, c, q[0].uri, &mb))) err = E_BAD_URL;
    if (!err) err = check(master ? mb.p : b.p, 1);
    if (!err) parseMedia(master ? mb.p : b.p, NULL, &m);
    pthread_mutex_lock(&s->mu);
    if (!err) {
        s->q = q;
        s->nq = nq;
        s->r = r;
        s->nr = nr;
        s->duration = (int)(total(&m) + 0.5);
        q = NULL;
        r = NULL;
        nq = nr = 0;
    }
    pthread_mutex_unlock(&s->mu);
    freeStream(q, nq, r, nr);
    freeMedia(&m);
    free(b.p);
    free(mb.p);
    free(url);
    post(s, err ? ERROR : PREPARED, err, rc);
}

/* ---- the stream's folder ---- */

static unsigned long long hash(const char *v) {
    unsigned long long h = 14695981039346656037ULL;
    while (*v) h = (h ^ (unsigned char)*v++) * 1099511628211ULL;
    return h;
}

/* The stream's folder under the download root, named from its source URL; 0 when there is none. */
static int folder(Session *s, char *dir, size_t size) {
    pthread_mutex_lock(&s->mu);
    int ok = s->str[ROOT] && s->str[URI];
    if (ok) snprintf(dir, size, "%s/%016llx", s->str[ROOT], hash(s->str[URI]));
    pthread_mutex_unlock(&s->mu);
    return ok;
}

static char *slurp(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *t = malloc(n + 1);
    t[fread(t, 1, n, f)] = 0;
    fclose(f);
    return t;
}

/* The info file: the source URL, then when the stored keys expire (0 for never). */
static long expiry(const char *dir) {
    char path[4400];
    long exp = 0;
    snprintf(path, sizeof path, "%s/info", dir);
    FILE *f = fopen(path, "r");
    if (f) {
        if (fscanf(f, "%*[^\n]\n%ld", &exp) != 1) exp = 0;
        fclose(f);
    }
    return exp;
}

static void record(Session *s, const char *dir, long exp) {
    char path[4400];
    snprintf(path, sizeof path, "%s/info", dir);
    FILE *f = fopen(path, "w");
    if (!f) return;
    pthread_mutex_lock(&s->mu);
    fprintf(f, "%s\n%ld\n", s->str[URI], exp);
    pthread_mutex_unlock(&s->mu);
    fclose(f);
}

/* Seconds of the playlist under tag whose segments are complete on disk. */
static int onDisk(Session *s, const char *tag) {
    char dir[4096], path[4400];
    if (!folder(s, dir, sizeof dir)) return 0;
    snprintf(path, sizeof path, "%s/%s/index.m3u8", dir, tag);
    char *t = slurp(path);
    if (!t) return 0;
    Media m;
    double d = 0;
    parseMedia(t, NULL, &m);
    for (int k = 0; k < m.n; k++) {
        snprintf(path, sizeof path, "%s/%s/%d", dir, tag, k);
        if (!access(path, F_OK)) d += m.dur[k];
    }
    freeMedia(&m);
    free(t);
    return (int)(d + 0.5);
}

static int removeEntry(const char *path, const struct stat *st, int flag, struct FTW *w) {
    return remove(path);
}

/* ---- download ---- */

static void failWrite(Session *s, int err) {
    post(s, ERROR, err == ENOSPC ? E_NOMORESPACE : E_UNKNOWN, err);
}

/* Fetches url into path, through path.part so that only complete files stand there. A failed
 * request is tried again a few times; what fails for good is posted. The bytes, or -1. */
static long store(Session *s, CURL *c, const char *url, const char *path) {
    char part[4500];
    snprintf(part, sizeof part, "%s.part", path);
    Buf b = { .f = fopen(part, "wb") };
    if (!b.f) {
        failWrite(s, errno);
        return -1;
    }
    int rc = fetch(s, c, url, &b);
    for (int i = 0; rc && !b.err && i < RETRIES && !s->stop; i++) {
        if (!i) post(s, INFO, NETWORK_DOWN, rc);
        sleep(1);
        rewind(b.f);
        if (ftruncate(fileno(b.f), 0)) b.err = errno;
        else if (!(rc = fetch(s, c, url, &b))) post(s, INFO, NETWORK_BACK, 0);
    }
    long n = ftell(b.f);
    if (fclose(b.f) && !b.err) b.err = errno;
    if (b.err) failWrite(s, b.err);
    else if (rc && !s->stop) post(s, ERROR, E_NETWORK_BROKEN, rc);
    if (b.err || rc || rename(part, path)) {
        unlink(part);
        return -1;
    }
    return n;
}

/* Stores a part's playlist under its tag and the keys it names, and reads its segments. */
static int load(Session *s, CURL *c, const char *dir, Part *p, int *keys) {
    char path[4400];
    freeMedia(&p->m);
    snprintf(path, sizeof path, "%s/%s", dir, p->tag);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/%s/index.m3u8", dir, p->tag);
    if (store(s, c, p->url, path) < 0) return -1;
    char *t = slurp(path);
    parseMedia(t ? t : "", p->url, &p->m);
    free(t);
    for (int i = 0; i < p->m.nk; i++) {
        snprintf(path, sizeof path, "%s/k_%016llx", dir, hash(p->m.keys[i]));
        if (s->renew || access(path, F_OK)) {
            if (store(s, c, p->m.keys[i], path) < 0) return -1;
            ++*keys;
        }
    }
    return 0;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* Downloads the selected quality and the chosen renditions into the stream's folder, skipping
 * the segments already complete there; in renewal it only fetches the keys again. */
static void download(Session *s, CURL *c) {
    char dir[4096], path[4400];
    int np = 0, all = 0, done = 0, keys = 0, cur;
    if (s->renew) post(s, INFO, KEYS_STARTED, 0);
    folder(s, dir, sizeof dir);
    pthread_mutex_lock(&s->mu);
    mkdir(s->str[ROOT], 0755);
    mkdir(dir, 0755);
    Part *p = calloc(s->nr + 1, sizeof *p);
    cur = s->sel;
    snprintf(p[np].tag, sizeof p->tag, "q%d", cur);
    p[np++].url = s->q[cur].uri;
    for (int i = 0; i < s->nr; i++) {
        if (!s->r[i].chosen || !s->r[i].uri) continue;
        snprintf(p[np].tag, sizeof p->tag, "r%d", i);
        p[np++].url = s->r[i].uri;
    }
    pthread_mutex_unlock(&s->mu);
    for (int i = 0; i < np; i++) {
        if (s->stop || load(s, c, dir, &p[i], &keys)) goto end;
        all += p[i].m.n;
    }
    record(s, dir, keys && s->keyTime >= 0 ? time(NULL) + s->keyTime : expiry(dir));
    if (s->renew) {
        post(s, INFO, KEYS_COMPLETED, 0);
        goto end;
    }
    for (int i = 0; i < np; i++) {
        for (int k = 0; k < p[i].m.n; k++) {
            if (s->stop) goto end;
            if (i == 0 && s->sel != cur) {
                /* a new selection takes effect from this segment on */
                all -= p[0].m.n;
                cur = s->sel;
                snprintf(p[0].tag, sizeof p->tag, "q%d", cur);
                p[0].url = s->q[cur].uri;
                if (load(s, c, dir, &p[0], &keys)) goto end;
                all += p[0].m.n;
                if (k >= p[0].m.n) break;
            }
            snprintf(path, sizeof path, "%s/%s/%d", dir, p[i].tag, k);
            if (!access(path, F_OK)) {
                done++;
                continue;
            }
            double t0 = now();
            long n = store(s, c, p[i].m.uri[k], path);
            if (n < 0) goto end;
            double sec = now() - t0;
            post(s, INFO, PROGRESS, ++done * 100 / all);
            post(s, INFO, SPEED, (int)(n / (sec > 0.001 ? sec : 0.001)));
        }
    }
    post(s, INFO, COMPLETED, 0);
end:
    for (int i = 0; i < np; i++) freeMedia(&p[i].m);
    free(p);
}

/* ---- session ---- */

J(void, Ninit)(JNIEnv *e, jclass c) {
    gClass = (*e)->NewGlobalRef(e, c);
    gContext = (*e)->GetFieldID(e, c, "mNativeContext", "I");
    gPost = (*e)->GetStaticMethodID(e, c, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

static void setup(JNIEnv *e, jobject t, jobject ref, jstring applicationPath) {
    Session *s = calloc(1, sizeof *s);
    int i = 0;
    pthread_mutex_init(&s->mu, NULL);
    s->ref = (*e)->NewGlobalRef(e, ref);
    s->sel = -1;
    s->keyTime = -1;
    s->str[APP_PATH] = str(e, applicationPath);
    pthread_mutex_lock(&gmu);
    while (i < nSessions && sessions[i]) i++;
    if (i == nSessions) sessions = realloc(sessions, ++nSessions * sizeof *sessions);
    sessions[i] = s;
    pthread_mutex_unlock(&gmu);
    (*e)->SetIntField(e, t, gContext, i + 1);
}

J(void, Nsetup__Ljava_lang_Object_2)(JNIEnv *e, jobject t, jobject ref) {
    setup(e, t, ref, NULL);
}

J(void, Nsetup__Ljava_lang_Object_2Ljava_lang_String_2)(JNIEnv *e, jobject t, jobject ref, jstring applicationPath) {
    setup(e, t, ref, applicationPath);
}

J(void, Ninit2)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (s) forget(s);
}

J(void, Ncleanup)(JNIEnv *e, jobject t) {
    Session *s = lookup(e, t);
    if (!s) return;
    forget(s);
    for (int k = 0; k < NSTR; k++) free(s->str[k]);
    (*e)->DeleteGlobalRef(e, s->ref);
    pthread_mutex_lock(&gmu);
    sessions[(*e)->GetIntField(e, t, gContext) - 1] = NULL;
    pthread_mutex_unlock(&gmu);
    pthread_mutex_destroy(&s->mu);
    free(s);
    (*e)->SetIntField(e, t, gContext, 0);
}

J(void, NsetOnErrorListener)(JNIEnv *e, jobject t) {}
J(void, NsetOnInfoListener)(JNIEnv *e, jobject t) {}
J(void, NsetOnPreparedListener)(JNIEnv *e, jobject t) {}

/* ---- prepare ---- */

J(void, NsetUri)(JNIEnv *e, jobject t, jstring uri) {
    Session *s = get(e, t);
    if (!s) return;
    forget(s);
    put(s, URI, str(e, uri));
}

J(void, NasyncPrepare)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (!s) return;
    if (!s->str[URI]) {
        throwNew(e, "java/lang/IllegalStateException", "no uri set");
        return;
    }
    run(s, prepare, 0);
}

J(jint, NgetNbQualities)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    return s ? s->nq : 0;
}

J(jint, NgetBitrateByIndex)(JNIEnv *e, jobject t, jint index) {
    Session *s = get(e, t);
    if (!s) return 0;
    pthread_mutex_lock(&s->mu);
    int bw = index >= 0 && index < s->nq ? s->q[index].bw : 0;
    pthread_mutex_unlock(&s->mu);
    return bw;
}

J(jint, NgetDuration)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    return s ? s->duration : 0;
}

/* ---- download ---- */

J(void, NsetDownloadRootPath)(JNIEnv *e, jobject t, jstring path) {
    set(e, t, ROOT, path);
}

J(void, NselectQuality)(JNIEnv *e, jobject t, jint bitrate) {
    Session *s = get(e, t);
    if (!s) return;
    pthread_mutex_lock(&s->mu);
    int best = -1;
    for (int i = 0; i < s->nq; i++) {
        if (s->q[i].bw <= bitrate && (best < 0 || s->q[i].bw > s->q[best].bw)) best = i;
    }
    for (int i = 0, low = best < 0; low && i < s->nq; i++) {
        if (best < 0 || s->q[i].bw < s->q[best].bw) best = i;
    }
    s->sel = best;
    pthread_mutex_unlock(&s->mu);
}

J(void, NselectQualityByIndex)(JNIEnv *e, jobject t, jint index) {
    Session *s = get(e, t);
    if (s && index >= 0 && index < s->nq) s->sel = index;
}

/* Whether a download can start: a prepared stream, a selected quality and a download root. */
static int ready(JNIEnv *e, Session *s) {
    int ok = s && s->nq && s->str[ROOT] && s->sel >= 0;
    if (s && !ok) throwNew(e, "java/lang/IllegalStateException", "prepare a stream, select its quality and set the download root first");
    return ok;
}

J(void, Nstart)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (!ready(e, s)) return;
    run(s, download, 0);
}

J(void, Nstop)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (s) s->stop = 1;
}

J(void, Npause)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (s) s->stop = 1;
}

J(jint, NgetCurrentBitrate)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (!s) return 0;
    pthread_mutex_lock(&s->mu);
    int bw = s->sel >= 0 ? s->q[s->sel].bw : 0;
    pthread_mutex_unlock(&s->mu);
    return bw;
}

J(jint, NgetDownloadedDuration)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    char tag[16];
    if (!s || s->sel < 0) return 0;
    snprintf(tag, sizeof tag, "q%d", s->sel);
    return onDisk(s, tag);
}

/* ---- manage ---- */

J(void, Nreset)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (s) forget(s);
}

J(void, NdeleteData)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    char dir[4096];
    if (!s) return;
    join(s);
    if (folder(s, dir, sizeof dir)) nftw(dir, removeEntry, 16, FTW_DEPTH | FTW_PHYS);
}

J(jobjectArray, NgetDownloadedURLs)(JNIEnv *e, jclass c, jstring rootPath) {
    char *root = str(e, rootPath), path[4400], line[8192];
    char **urls = NULL;
    int n = 0;
    struct dirent *d;
    DIR *dir = opendir(root);
    while (dir && (d = readdir(dir))) {
        snprintf(path, sizeof path, "%s/%s/info", root, d->d_name);
        FILE *f = d->d_name[0] == '.' ? NULL : fopen(path, "r");
        if (f && fgets(line, sizeof line, f)) {
            line[strcspn(line, "\n")] = 0;
            push(&urls, &n, strdup(line));
        }
        if (f) fclose(f);
    }
    if (dir) closedir(dir);
    jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*e)->SetObjectArrayElement(e, a, i, (*e)->NewStringUTF(e, urls[i]));
        free(urls[i]);
    }
    free(urls);
    free(root);
    return a;
}

/* ---- tracks ---- */

static int prepared(JNIEnv *e, Session *s) {
    if (s && !s->nq) throwNew(e, "java/lang/IllegalStateException", "the stream is not prepared");
    return s && s->nq;
}

static jobjectArray tracks(JNIEnv *e, jobject t, int audio) {
    Session *s = get(e, t);
    char tag[16];
    if (!prepared(e, s)) return NULL;
    jclass c = (*e)->FindClass(e, audio ? "com/drataza/downloader/HTTPStreamingGateway$AudioTrackInfo"
                                        : "com/drataza/downloader/HTTPStreamingGateway$SubtitleTrackInfo");
    jfieldID name = (*e)->GetFieldID(e, c, "name", "Ljava/lang/String;");
    jfieldID lang = (*e)->GetFieldID(e, c, "language", "Ljava/lang/String;");
    jfieldID def = (*e)->GetFieldID(e, c, "isDefault", "Z");
    jfieldID forced = audio ? NULL : (*e)->GetFieldID(e, c, "isForce", "Z");
    /* only 001's SubtitleTrackInfo has a downloadedDuration that the engine fills */
    jfieldID dur = audio ? NULL : (*e)->GetFieldID(e, c, "downloadedDuration", "I");
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    int n = 0;
    for (int i = 0; i < s->nr; i++) n += s->r[i].audio == audio;
    jobjectArray a = (*e)->NewObjectArray(e, n, c, NULL);
    for (int i = 0, k = 0; i < s->nr; i++) {
        Rendition *r = &s->r[i];
        if (r->audio != audio) continue;
        jobject o = (*e)->AllocObject(e, c);
        (*e)->SetObjectField(e, o, name, r->name ? (*e)->NewStringUTF(e, r->name) : NULL);
        (*e)->SetObjectField(e, o, lang, r->lang ? (*e)->NewStringUTF(e, r->lang) : NULL);
        (*e)->SetBooleanField(e, o, def, r->def);
        if (forced) (*e)->SetBooleanField(e, o, forced, r->forced);
        if (dur) {
            snprintf(tag, sizeof tag, "r%d", i);
            (*e)->SetIntField(e, o, dur, onDisk(s, tag));
        }
        (*e)->SetObjectArrayElement(e, a, k++, o);
    }
    return a;
}

static void choose(JNIEnv *e, jobject t, jobjectArray names, int audio) {
    Session *s = get(e, t);
    if (!prepared(e, s)) return;
    int n = (*e)->GetArrayLength(e, names);
    pthread_mutex_lock(&s->mu);
    for (int i = 0; i < s->nr; i++) {
        if (s->r[i].audio != audio) continue;
        s->r[i].chosen = 0;
        for (int k = 0; k < n && !s->r[i].chosen; k++) {
            char *v = str(e, (*e)->GetObjectArrayElement(e, names, k));
            s->r[i].chosen = v && s->r[i].name && !strcmp(v, s->r[i].name);
            free(v);
        }
    }
    pthread_mutex_unlock(&s->mu);
}

J(jobjectArray, NgetAudioTracks)(JNIEnv *e, jobject t) {
    return tracks(e, t, 1);
}

J(jobjectArray, NgetSubtitleTracks)(JNIEnv *e, jobject t) {
    return tracks(e, t, 0);
}

J(void, NsetAudioTracks)(JNIEnv *e, jobject t, jobjectArray names) {
    choose(e, t, names, 1);
}

J(void, NsetSubtitleTracks)(JNIEnv *e, jobject t, jobjectArray names) {
    choose(e, t, names, 0);
}

J(jint, NgetDownloadedAudioTrackDuration)(JNIEnv *e, jobject t, jstring name) {
    Session *s = get(e, t);
    char *v = str(e, name), tag[16];
    int found = -1;
    for (int i = 0; s && v && i < s->nr; i++) {
        if (s->r[i].audio && s->r[i].name && !strcmp(s->r[i].name, v)) found = i;
    }
    free(v);
    if (found < 0) return -1;
    snprintf(tag, sizeof tag, "r%d", found);
    return onDisk(s, tag);
}

/* ---- requests ---- */

J(void, NsetCookie)(JNIEnv *e, jobject t, jstring cookie) {
    set(e, t, COOKIE, cookie);
}

J(void, NsetDigestAuthentication)(JNIEnv *e, jobject t, jstring user, jstring password) {
    set(e, t, USER, user);
    set(e, t, PASSWORD, password);
}

J(void, NsetHttpCustomHeader)(JNIEnv *e, jobject t, jstring header) {
    set(e, t, HEADER, header);
}

J(void, NsetProxy)(JNIEnv *e, jobject t, jstring host, jint port, jint type) {
    Session *s = get(e, t);
    char *h = str(e, host), *url = NULL;
    if (s && h && *h && type >= 1 && type <= 3) {
        url = malloc(strlen(h) + 32);
        sprintf(url, "%s://%s:%d", type == 1 ? "socks4" : "socks5", h, port);
    }
    if (s) put(s, PROXY, url);
    free(h);
}

J(void, NsetCACertificate)(JNIEnv *e, jobject t, jstring path, jint type) {
    Session *s = get(e, t);
    if (!s) return;
    char *p = str(e, path);
    put(s, CA_PEM, p && type == DER_TYPE ? derToPem(p) : NULL);
    put(s, CA, p);
}

J(void, NsetClientCertificate)(JNIEnv *e, jobject t, jstring cert, jint certType, jstring key, jint keyType) {
    Session *s = get(e, t);
    if (!s) return;
    s->certType = certType;
    s->keyType = keyType;
    put(s, CERT, str(e, cert));
    put(s, KEY, str(e, key));
}

/* ---- settings ---- */

J(void, NSetLocalServerUrl)(JNIEnv *e, jobject t, jstring url) {
    set(e, t, LOCAL_URL, url);
}

J(jstring, NGetLocalServerUrl)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    return s && s->str[LOCAL_URL] ? (*e)->NewStringUTF(e, s->str[LOCAL_URL]) : NULL;
}

J(void, NsetID)(JNIEnv *e, jobject t, jint id) {
    Session *s = get(e, t);
    if (s) s->id = id;
}

J(jstring, NgetSdkVersion)(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, SDK_VERSION);
}

J(void, NsetApplicationPath)(JNIEnv *e, jobject t, jstring path) {
    set(e, t, APP_PATH, path);
}

J(void, NsetLicencePath)(JNIEnv *e, jobject t, jstring path) {
    set(e, t, LICENCE_PATH, path);
}

J(void, NsetUniqueIdentifier)(JNIEnv *e, jobject t, jstring id) {
    set(e, t, UID, id);
}

J(void, NsetVerimatrixCompanyName)(JNIEnv *e, jobject t, jstring name) {
    set(e, t, COMPANY, name);
}

J(void, NsetVerimatrixBootAddress)(JNIEnv *e, jobject t, jstring address) {
    set(e, t, BOOT, address);
}

static jobject call(JNIEnv *e, jobject o, const char *name, const char *sig, jobject arg) {
    if (!o) return NULL;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig);
    jobject r = m ? (*e)->CallObjectMethod(e, o, m, arg) : NULL;
    if ((*e)->ExceptionCheck(e)) {
        (*e)->ExceptionClear(e);
        r = NULL;
    }
    return r;
}

/* Whether id is neither empty nor one of the listed values of the gateway's static String[] fields. */
static int usable(JNIEnv *e, jclass c, jstring id, const char *list1, const char *list2) {
    char *v = str(e, id);
    int ok = v && *v;
    const char *lists[] = { list1, list2 };
    for (int l = 0; ok && l < 2 && lists[l]; l++) {
        jobjectArray a = (*e)->GetStaticObjectField(e, c, (*e)->GetStaticFieldID(e, c, lists[l], "[Ljava/lang/String;"));
        for (int i = 0; ok && i < (*e)->GetArrayLength(e, a); i++) {
            char *x = str(e, (*e)->GetObjectArrayElement(e, a, i));
            ok = !x || strcmp(x, v);
            free(x);
        }
    }
    free(v);
    return ok;
}

J(void, NgetUniqueIdentifier)(JNIEnv *e, jclass c, jobject context, jstring licencePath) {
    jfieldID uid = (*e)->GetStaticFieldID(e, c, "mUID", "Ljava/lang/String;");
    jobject phone = call(e, context, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", (*e)->NewStringUTF(e, "phone"));
    jstring imei = call(e, phone, "getDeviceId", "()Ljava/lang/String;", NULL);
    if (usable(e, c, imei, "fakeImeis", NULL)) {
        (*e)->SetStaticObjectField(e, c, uid, imei);
        return;
    }
    jobject resolver = call(e, context, "getContentResolver", "()Landroid/content/ContentResolver;", NULL);
    jclass secure = (*e)->FindClass(e, "android/provider/Settings$Secure");
    jmethodID getString = (*e)->GetStaticMethodID(e, secure, "getString",
                                                  "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring id = (*e)->CallStaticObjectMethod(e, secure, getString, resolver, (*e)->NewStringUTF(e, "android_id"));
    if ((*e)->ExceptionCheck(e)) {
        (*e)->ExceptionClear(e);
        id = NULL;
    }
    if (usable(e, c, id, "placeholderIds", "zeroIds")) (*e)->SetStaticObjectField(e, c, uid, id);
}

/* ---- offline keys ---- */

J(void, NsetAESOfflineKeysExpirationTime)(JNIEnv *e, jobject t, jint seconds) {
    Session *s = get(e, t);
    if (s && seconds < 0) throwNew(e, "java/lang/IllegalArgumentException", "expirationTime < 0");
    else if (s) s->keyTime = seconds;
}

/* Seconds left before the current stream's keys expire; expired keys are removed. */
J(jint, NgetOfflineKeysExpiration)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    char dir[4096], path[4400];
    struct dirent *d;
    if (!s || !folder(s, dir, sizeof dir)) return 0;
    long exp = expiry(dir), left = exp - time(NULL);
    if (exp && left > 0) return (jint)left;
    DIR *keys = exp ? opendir(dir) : NULL;
    while (keys && (d = readdir(keys))) {
        snprintf(path, sizeof path, "%s/%s", dir, d->d_name);
        if (!strncmp(d->d_name, "k_", 2)) unlink(path);
    }
    if (keys) closedir(keys);
    return 0;
}

J(void, NrenewOfflineKeys)(JNIEnv *e, jobject t) {
    Session *s = get(e, t);
    if (!ready(e, s)) return;
    run(s, download, 1);
}
