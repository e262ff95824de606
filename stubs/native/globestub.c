// Stand-in for the Defold engine's native globe behind GlobeTiles' native methods: keeps the
// per-handle atlas state (request ids, presented bits, camera) and draws nothing.
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define SLOTS 112
#define WORDS 6

typedef struct {
    jobject callback;
    jint ids[SLOTS];
    jint version;
    int changed;
    jint group, map;
    jfloat *layers;
    jint *tiles;
} Globe;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Globe **globes;
static int count;

// Returns the state of a handle with the lock held, or NULL (lock released) if the handle is unknown.
static Globe *get(jint handle) {
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= count && globes[handle - 1]) {
        return globes[handle - 1];
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

// Marks a new frame as presented and runs the callback outside the lock (a local ref keeps it alive).
static void present(JNIEnv *env, Globe *g) {
    jobject cb = (*env)->NewLocalRef(env, g->callback);
    g->version++;
    g->changed = 1;
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "run", "()V"));
}

JNIEXPORT jint JNICALL Java_pw_gleb_hybrid_GlobeTiles_nAttach(JNIEnv *env, jclass c, jobject callback) {
    Globe *g = calloc(1, sizeof(Globe));
    int i;
    g->callback = (*env)->NewGlobalRef(env, callback);
    pthread_mutex_lock(&lock);
    for (i = 0; i < count && globes[i]; i++) {
    }
    if (i == count) {
        globes = realloc(globes, ++count * sizeof(Globe *));
    }
    globes[i] = g;
    pthread_mutex_unlock(&lock);
    return i + 1;
}

JNIEXPORT jboolean JNICALL Java_pw_gleb_hybrid_GlobeTiles_nTile(JNIEnv *env, jclass c, jint handle, jint slot,
        jint requestId, jint zoom, jint x, jint y, jint z, jbyteArray pixels) {
    if (slot < 0 || slot >= SLOTS || pixels == NULL) {
        return JNI_FALSE;
    }
    Globe *g = get(handle);
    if (!g) {
        return JNI_FALSE;
    }
    g->ids[slot] = requestId;
    present(env, g);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_pw_gleb_hybrid_GlobeTiles_nCancel(JNIEnv *env, jclass c, jint handle, jint slot,
        jint requestId) {
    if (slot < 0 || slot >= SLOTS) {
        return JNI_FALSE;
    }
    Globe *g = get(handle);
    if (!g) {
        return JNI_FALSE;
    }
    if (g->ids[slot] != requestId) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    g->ids[slot] = 0;
    present(env, g);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_pw_gleb_hybrid_GlobeTiles_nCamera(JNIEnv *env, jclass c, jint handle, jint groupId,
        jint mapId, jfloatArray layers, jintArray tiles) {
    jsize nl = layers ? (*env)->GetArrayLength(env, layers) : 0;
    jsize nt = tiles ? (*env)->GetArrayLength(env, tiles) : 0;
    jfloat *l = malloc(nl * sizeof(jfloat) + 1);
    jint *t = malloc(nt * sizeof(jint) + 1);
    if (nl) {
        (*env)->GetFloatArrayRegion(env, layers, 0, nl, l);
    }
    if (nt) {
        (*env)->GetIntArrayRegion(env, tiles, 0, nt, t);
    }
    Globe *g = get(handle);
    if (!g) {
        free(l);
        free(t);
        return;
    }
    free(g->layers);
    free(g->tiles);
    g->layers = l;
    g->tiles = t;
    g->group = groupId;
    g->map = mapId;
    present(env, g);
}

JNIEXPORT jboolean JNICALL Java_pw_gleb_hybrid_GlobeTiles_nPresented(JNIEnv *env, jclass c, jint handle,
        jintArray state) {
    jint out[WORDS + SLOTS] = {0};
    Globe *g = get(handle);
    if (!g) {
        return JNI_FALSE;
    }
    if (!g->changed) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    g->changed = 0;
    out[1] = g->version;
    for (int s = 0; s < SLOTS; s++) {
        out[WORDS + s] = g->ids[s];
        if (g->ids[s]) {
            out[0]++;
            out[2 + s / 32] |= (jint) (1u << s % 32);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, state, 0, WORDS + SLOTS, out);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_pw_gleb_hybrid_GlobeTiles_nDetach(JNIEnv *env, jclass c, jint handle) {
    Globe *g = get(handle);
    if (!g) {
        return;
    }
    globes[handle - 1] = NULL;
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, g->callback);
    free(g->layers);
    free(g->tiles);
    free(g);
}
