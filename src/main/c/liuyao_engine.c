/*
 * liuyao_engine: the JNI side of com.dorbevia.liuyao.engine.QuickJs (static natives on the outer
 * class). One QuickJS runtime and context per handle; a JS exception reaches Kotlin as
 * EngineException carrying the error's message. Built by tools/build-native.sh.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "quickjs.h"

typedef struct { JSRuntime *rt; JSContext *ctx; } Engine;

static Engine *engine(jlong handle) {
    Engine *e = (Engine *)(intptr_t)handle;
    JS_UpdateStackTop(e->rt); /* the stack limit counts from this JNI frame */
    return e;
}

/* Throws the pending JS exception as EngineException(message); always returns NULL. */
static jbyteArray raise(JNIEnv *env, JSContext *ctx) {
    JSValue error = JS_GetException(ctx);
    JSValue shown = JS_IsError(ctx, error) ? JS_GetPropertyStr(ctx, error, "message") : JS_DupValue(ctx, error);
    /* CESU-8 is what NewStringUTF reads for characters beyond the BMP. */
    const char *text = JS_ToCStringLen2(ctx, NULL, shown, 1);
    jclass type = (*env)->FindClass(env, "com/dorbevia/liuyao/engine/EngineException");
    if (type) (*env)->ThrowNew(env, type, text ? text : "JS exception");
    if (text) JS_FreeCString(ctx, text);
    else JS_FreeValue(ctx, JS_GetException(ctx));
    JS_FreeValue(ctx, shown);
    JS_FreeValue(ctx, error);
    return NULL;
}

/* Frees value and returns its string as UTF-8 bytes; undefined gives no bytes. */
static jbyteArray bytes(JNIEnv *env, JSContext *ctx, JSValue value) {
    size_t len = 0;
    const char *text = NULL;
    if (JS_IsException(value)) return raise(env, ctx);
    if (!JS_IsUndefined(value) && !(text = JS_ToCStringLen(ctx, &len, value))) {
        JS_FreeValue(ctx, value);
        return raise(env, ctx);
    }
    JS_FreeValue(ctx, value);
    jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
    if (out && len) (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)text);
    if (text) JS_FreeCString(ctx, text);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeCreate(JNIEnv *env, jclass cls) {
    Engine *e = malloc(sizeof(Engine));
    if (!e) return 0;
    if ((e->rt = JS_NewRuntime()) && (e->ctx = JS_NewContext(e->rt))) return (jlong)(intptr_t)e;
    if (e->rt) JS_FreeRuntime(e->rt);
    free(e);
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    Engine *e = (Engine *)(intptr_t)handle;
    JS_FreeContext(e->ctx);
    JS_FreeRuntime(e->rt);
    free(e);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeEval(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray code, jstring filename) {
    Engine *e = engine(handle);
    jsize len = (*env)->GetArrayLength(env, code);
    char *source = malloc((size_t)len + 1); /* JS_Eval wants source[len] == 0 */
    if (!source) {
        JS_ThrowOutOfMemory(e->ctx);
        return raise(env, e->ctx);
    }
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    if (!name) { free(source); return NULL; } /* OutOfMemoryError is pending */
    (*env)->GetByteArrayRegion(env, code, 0, len, (jbyte *)source);
    source[len] = 0;
    JSValue result = JS_Eval(e->ctx, source, (size_t)len, name, JS_EVAL_TYPE_GLOBAL);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    free(source);
    return bytes(env, e->ctx, result);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeCall(
        JNIEnv *env, jclass cls, jlong handle, jstring path, jobjectArray args) {
    Engine *e = engine(handle);
    JSContext *ctx = e->ctx, *job;
    const char *dotted = (*env)->GetStringUTFChars(env, path, NULL);
    if (!dotted) return NULL;
    /* Walks globalThis.a.b.c; `self` ends as the parent object of the function. */
    char *copy = strdup(dotted), *rest = copy, *part;
    JSValue self = JS_UNDEFINED, fn = JS_GetGlobalObject(ctx);
    while (JS_IsObject(fn) && (part = strsep(&rest, ".")) != NULL) {
        JS_FreeValue(ctx, self);
        self = fn;
        fn = JS_GetPropertyStr(ctx, self, part);
    }
    int unresolved = rest != NULL;
    free(copy);
    if (!JS_IsException(fn) && (unresolved || !JS_IsFunction(ctx, fn))) {
        JS_FreeValue(ctx, fn);
        fn = JS_ThrowTypeError(ctx, "未知函数：%s", dotted);
    }
    (*env)->ReleaseStringUTFChars(env, path, dotted);
    JSValue result = fn;
    if (!JS_IsException(fn)) {
        jsize argc = (*env)->GetArrayLength(env, args);
        JSValue *argv = calloc(argc ? argc : 1, sizeof(JSValue));
        for (jsize i = 0; i < argc; i++) {
            jbyteArray arg = (*env)->GetObjectArrayElement(env, args, i);
            jsize n = (*env)->GetArrayLength(env, arg);
            jbyte *utf8 = (*env)->GetByteArrayElements(env, arg, NULL);
            argv[i] = JS_NewStringLen(ctx, (const char *)utf8, (size_t)n);
            (*env)->ReleaseByteArrayElements(env, arg, utf8, JNI_ABORT);
            (*env)->DeleteLocalRef(env, arg);
        }
        result = JS_Call(ctx, fn, self, argc, argv);
        for (jsize i = 0; i < argc; i++) JS_FreeValue(ctx, argv[i]);
        free(argv);
        JS_FreeValue(ctx, fn);
        int pending;
        while ((pending = JS_ExecutePendingJob(e->rt, &job)) > 0) {}
        if (pending < 0 && !JS_IsException(result)) {
            JS_FreeValue(ctx, result);
            result = JS_EXCEPTION;
        }
    }
    JS_FreeValue(ctx, self);
    return bytes(env, ctx, result);
}

JNIEXPORT jlong JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeMemoryUsed(JNIEnv *env, jclass cls, jlong handle) {
    JSMemoryUsage usage;
    JS_ComputeMemoryUsage(engine(handle)->rt, &usage);
    return (jlong)usage.memory_used_size;
}

JNIEXPORT void JNICALL Java_com_dorbevia_liuyao_engine_QuickJs_nativeGc(JNIEnv *env, jclass cls, jlong handle) {
    JS_RunGC(engine(handle)->rt);
}
