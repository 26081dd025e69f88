/*
 * Stand-in for the native "transfile" library (UDP file transfer to a Wi-Fi
 * camera) AND for the camera itself. The camera is a folder, named by the
 * environment variable TRANSFILE_PEER_DIR: files the app sends are copied into
 * its inbox/, files placed in its outbox/ are offered to the app. No network,
 * no threads: every step happens inside the app's polling calls.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define CHUNK (64 * 1024)              /* bytes copied per status call */
#define CAMERA_NAME "KURIO_SNAP_CAMERA"
#define PLEN 4096
#define NLEN 256

/* Status codes as the app reads them. */
enum { ST_IDLE = 0, ST_ASK = 1, ST_BUSY = 4, ST_FAIL = 5, ST_DONE = 8 };

static char peer_dir[PLEN];            /* the "camera" */
static char buf[CHUNK];

/* Send side (phone -> camera inbox/). */
static int srv_on, snd_state;
static char snd_user[NLEN], snd_name[NLEN], snd_dst[PLEN];
static FILE *snd_in, *snd_out;
static long snd_size, snd_done;

/* Receive side (camera outbox/ -> phone folder). */
static int cli_on, rcv_state;
static char rcv_user[NLEN], rcv_dir[PLEN] = ".";
static char rcv_name[NLEN], rcv_src[PLEN], rcv_dst[PLEN];
static FILE *rcv_in, *rcv_out;
static long rcv_size, rcv_done;
static int rcv_idx, rcv_cnt;           /* offered file's place in its batch */
static int batch_on, batch_next, batch_cnt;

/* ---- helpers ---- */

static void join(char *out, const char *dir, const char *name) {
    size_t n = strlen(dir);
    if (snprintf(out, PLEN, "%s%s%s", dir, (n && dir[n - 1] != '/') ? "/" : "", name) >= PLEN)
        out[0] = '\0';                 /* too long: make it fail to open */
}

static int is_dir(const char *p) {
    struct stat st;
    return p[0] && stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Read TRANSFILE_PEER_DIR; 0 if it names a folder, negative otherwise. */
static int find_peer(void) {
    const char *d = getenv("TRANSFILE_PEER_DIR");
    if (!d || !d[0] || strlen(d) >= PLEN) return -1;
    if (!is_dir(d)) return -2;
    strcpy(peer_dir, d);
    return 0;
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c;
    out[0] = '\0';
    if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL))) return;
    if (strlen(c) < n) strcpy(out, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void put32(unsigned char *b, int off, long v) {   /* little-endian */
    for (int i = 0; i < 4; i++)
        b[off + i] = (unsigned char)((unsigned long)v >> (8 * i));
}

static void put_str(unsigned char *b, int off, int max, const char *s) {
    size_t n = strlen(s);
    memcpy(b + off, s, n < (size_t)max ? n : (size_t)max);
}

/* Copy src into the Java array, bounded by the array's length. */
static void fill(JNIEnv *env, jbyteArray arr, const unsigned char *src, jsize n) {
    if (!arr) return;
    jsize len = (*env)->GetArrayLength(env, arr);
    (*env)->SetByteArrayRegion(env, arr, 0, len < n ? len : n, (const jbyte *)src);
}

/* Copy one chunk: 0 = copied (more may follow), 1 = already complete, -1 = error. */
static int step(FILE *in, FILE *out, long size, long *done) {
    if (*done >= size) return 1;
    size_t want = size - *done > CHUNK ? CHUNK : (size_t)(size - *done);
    size_t got = fread(buf, 1, want, in);
    if (got == 0 || fwrite(buf, 1, got, out) != got) return -1;
    *done += (long)got;
    return 0;
}

static void close_in(FILE **f) {
    if (*f) fclose(*f);
    *f = NULL;
}

/* Close a copy being written; unless it is good (ok), delete it. 0 if kept. */
static int finish(FILE **out, const char *path, int ok) {
    if (*out && fclose(*out) != 0) ok = 0;
    *out = NULL;
    if (!ok) remove(path);
    return ok ? 0 : -1;
}

/* dir/name, or dir/base~N.ext with the smallest free N >= 1 (any "~digits"
 * already on base is dropped first, as the app does in its own lists). */
static void free_name(char *out, const char *dir, const char *name) {
    char base[NLEN], ext[NLEN] = "", cand[NLEN + 32];
    struct stat st;
    join(out, dir, name);
    if (stat(out, &st) != 0) return;
    strcpy(base, name);
    char *dot = strrchr(base, '.');
    if (dot) { strcpy(ext, dot); *dot = '\0'; }
    char *tilde = strrchr(base, '~');
    if (tilde && strspn(tilde + 1, "0123456789") == strlen(tilde + 1)) *tilde = '\0';
    for (int k = 1; k < 1000000; k++) {
        snprintf(cand, sizeof cand, "%s~%d%s", base, k, ext);
        join(out, dir, cand);
        if (stat(out, &st) != 0) return;
    }
}

/* ---- send side ---- */

static void send_reset(void) {           /* abandon any send; back to 0 */
    close_in(&snd_in);
    if (snd_out)
        finish(&snd_out, snd_dst, 0);  /* drop the partial copy */
    snd_state = ST_IDLE;
    snd_size = snd_done = 0;
    snd_name[0] = '\0';
}

/* ---- receive side ---- */

static void batch_after(void) {          /* the offered file is finished with */
    if (rcv_idx + 1 >= rcv_cnt) batch_on = 0;
    else batch_next = rcv_idx + 1;
}

static void recv_drop(void) {            /* stop a receive, deleting the partial file */
    close_in(&rcv_in);
    if (rcv_out) {
        finish(&rcv_out, rcv_dst, 0);
        batch_after();
    }
    rcv_state = ST_IDLE;
}

/* Offer the first regular file in outbox/ (by name). 1 if one is offered. */
static int offer(void) {
    char dir[PLEN], p[PLEN], best[NLEN] = "";
    struct stat st;
    struct dirent *e;
    int n = 0;
    join(dir, peer_dir, "outbox");
    DIR *d = opendir(dir);
    if (d) {
        while ((e = readdir(d))) {
            join(p, dir, e->d_name);
            if (stat(p, &st) != 0 || !S_ISREG(st.st_mode) || strlen(e->d_name) >= NLEN)
                continue;
            n++;
            if (!best[0] || strcmp(e->d_name, best) < 0) strcpy(best, e->d_name);
        }
        closedir(d);
    }
    if (n == 0) { batch_on = 0; return 0; }   /* nothing on offer */
    if (!batch_on) {                   /* a new batch: everything now in outbox/ */
        batch_on = 1; batch_next = 0; batch_cnt = n;
    }
    rcv_idx = batch_next; rcv_cnt = batch_cnt;
    strcpy(rcv_name, best);
    join(rcv_src, dir, best);
    rcv_size = stat(rcv_src, &st) == 0 ? (long)st.st_size : 0;
    rcv_done = 0;
    rcv_state = ST_ASK;
    return 1;
}

/* ---- JNI entry points (static natives of com.fenbetia.transfile) ---- */
#define JFN(name) JNIEXPORT jint JNICALL Java_com_fenbetia_transfile_##name

JFN(startserver)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    send_reset();
    int r = find_peer();
    srv_on = (r == 0);
    return r;
}

JFN(stopserver)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    send_reset();
    srv_on = 0;
    return 0;
}

JFN(startclient)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    recv_drop();
    batch_on = 0;
    int r = find_peer();
    cli_on = (r == 0);
    return r;
}

JFN(stopclient)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    recv_drop();
    batch_on = 0;
    cli_on = 0;
    return 0;
}

JFN(setsenduser)(JNIEnv *env, jclass cls, jstring user) {
    (void)cls;
    jstr(env, user, snd_user, sizeof snd_user);
    return 0;
}

JFN(setrecvuser)(JNIEnv *env, jclass cls, jstring user) {
    (void)cls;
    jstr(env, user, rcv_user, sizeof rcv_user);
    return 0;
}

JFN(setrecvfilepath)(JNIEnv *env, jclass cls, jstring path) {
    (void)cls;
    jstr(env, path, rcv_dir, sizeof rcv_dir);
    if (!rcv_dir[0]) strcpy(rcv_dir, ".");
    return 0;
}

JFN(getsendconnstatus)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return srv_on && is_dir(peer_dir);
}

JFN(sendfile)(JNIEnv *env, jclass cls, jstring jpath, jstring devfileid,
              jint index, jint count, jint flag) {
    char path[PLEN];
    struct stat st;
    (void)cls; (void)devfileid; (void)index; (void)count; (void)flag;
    send_reset();
    if (!srv_on || !is_dir(peer_dir)) return -1;
    jstr(env, jpath, path, sizeof path);
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    if (!base[0] || strlen(base) >= NLEN || stat(path, &st) != 0 || !S_ISREG(st.st_mode)
        || !(snd_in = fopen(path, "rb")))
        return -2;
    strcpy(snd_name, base);
    snd_size = (long)st.st_size;
    snd_state = ST_ASK;
    return 0;
}

/* 1 once (camera asked), 4 per chunk copied, then 8 for good (5 on I/O error). */
JFN(getsendstatus)(JNIEnv *env, jclass cls) {
    char dir[PLEN];
    (void)env; (void)cls;
    if (snd_state == ST_ASK) { snd_state = ST_BUSY; return ST_ASK; }
    if (snd_state != ST_BUSY) return snd_state;
    if (!snd_out) {                    /* first chunk: create inbox/<name> */
        join(dir, peer_dir, "inbox");
        mkdir(dir, 0777);
        join(snd_dst, dir, snd_name);
        if (!(snd_out = fopen(snd_dst, "wb"))) { close_in(&snd_in); return snd_state = ST_FAIL; }
    }
    int r = step(snd_in, snd_out, snd_size, &snd_done);
    if (r == 0) return ST_BUSY;
    close_in(&snd_in);
    return snd_state = finish(&snd_out, snd_dst, r > 0) == 0 ? ST_DONE : ST_FAIL;
}

/* [0..279] file name, [280] size, [284] bytes sent. */
JFN(getsendinfo)(JNIEnv *env, jclass cls, jbyteArray arr) {
    unsigned char b[304] = {0};
    (void)cls;
    if (snd_state == ST_IDLE) return -1;
    put_str(b, 0, 280, snd_name);
    put32(b, 280, snd_size); put32(b, 284, snd_done);
    fill(env, arr, b, sizeof b);
    return 0;
}

JFN(setsendabort)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    send_reset();
    return 0;
}

/* 0 nothing; 1 a file is offered; 4 per chunk received; 8 complete (repeated
 * until the next file is offered); 5 once after a failed receive. */
JFN(getrecvstatus)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    if (!cli_on) return ST_IDLE;
    switch (rcv_state) {
    case ST_ASK:
        return ST_ASK;
    case ST_FAIL:                      /* reported once */
        rcv_state = ST_IDLE;
        return ST_FAIL;
    case ST_BUSY: {
        int r = step(rcv_in, rcv_out, rcv_size, &rcv_done);
        if (r == 0) return ST_BUSY;
        close_in(&rcv_in);
        batch_after();
        if (finish(&rcv_out, rcv_dst, r > 0) != 0) { rcv_state = ST_IDLE; return ST_FAIL; }
        remove(rcv_src);               /* the camera has handed it over */
        return rcv_state = ST_DONE;
    }
    case ST_DONE:
        return offer() ? ST_ASK : ST_DONE;
    default:
        return offer() ? ST_ASK : ST_IDLE;
    }
}

/* Answer to an offer: 2 accept, 3 refuse (the camera deletes the file). */
JFN(setrecvstatus)(JNIEnv *env, jclass cls, jint status) {
    (void)env; (void)cls;
    if (!cli_on || rcv_state != ST_ASK) return -1;
    if (status == 3) {
        remove(rcv_src);
        batch_after();
        rcv_state = ST_IDLE;
        return 0;
    }
    if (status != 2) return -1;
    free_name(rcv_dst, rcv_dir, rcv_name);
    if (!(rcv_in = fopen(rcv_src, "rb")) || !(rcv_out = fopen(rcv_dst, "wb"))) {
        close_in(&rcv_in);
        batch_after();
        rcv_state = ST_FAIL;
        return -2;
    }
    rcv_state = ST_BUSY;
    return 0;
}

/* [0..23] camera, [24..151] file name, [152] size, [156] received,
 * [164] index in batch, [168] batch count. */
JFN(getrecvinfo)(JNIEnv *env, jclass cls, jbyteArray arr) {
    unsigned char b[176] = {0};
    (void)cls;
    if (rcv_state != ST_ASK && rcv_state != ST_BUSY && rcv_state != ST_DONE) return -1;
    put_str(b, 0, 24, CAMERA_NAME);
    put_str(b, 24, 128, rcv_name);
    put32(b, 152, rcv_size); put32(b, 156, rcv_done);
    put32(b, 164, rcv_idx);  put32(b, 168, rcv_cnt);
    fill(env, arr, b, sizeof b);
    return 0;
}

JFN(setrecvabort)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    recv_drop();
    return 0;
}
