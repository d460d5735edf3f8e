/* Stand-in for the visualizer's native library (package com.lanvobex.milk), which isn't in this repository.
 * The listing of preset names in folders and zip files (NativePresetNamesIterator) does the real work: *.milk
 * files, named relative to the folder listed, and the zip files met on the way. The renderer (Loader's context,
 * its preset and album-art loading and EGL context, TempNativeRef's handles) is a plain stand-in: it hands out
 * handles and draws nothing. The renderer's compiled-in presets aren't here either, so their list is empty. */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define ITER_MAGIC 0x6d696c6bu
#define REF_MAGIC 0x6d726566u

typedef struct {
	uint32_t magic;
	char **names;
	int count, cap, pos;
	char **zips;
	int zcount, zcap;
} iter_t;

typedef struct {
	uint32_t magic;
} ref_t;

static void add(char ***list, int *count, int *cap, const char *s, size_t len) {
	if(*count == *cap) {
		*cap = *cap ? *cap * 2 : 16;
		*list = realloc(*list, sizeof(char *) * *cap);
	}
	char *copy = malloc(len + 1);
	memcpy(copy, s, len);
	copy[len] = 0;
	(*list)[(*count)++] = copy;
}

static int has_ext(const char *name, size_t len, const char *ext) {
	size_t n = strlen(ext);
	return len > n && strncasecmp(name + len - n, ext, n) == 0;
}

static int cmp(const void *a, const void *b) {
	return strcmp(*(char *const *)a, *(char *const *)b);
}

static iter_t *iter_new(void) {
	iter_t *it = calloc(1, sizeof(iter_t));
	it->magic = ITER_MAGIC;
	return it;
}

static void iter_free(iter_t *it) {
	for(int i = 0; i < it->count; i++) free(it->names[i]);
	for(int i = 0; i < it->zcount; i++) free(it->zips[i]);
	free(it->names);
	free(it->zips);
	it->magic = 0;
	free(it);
}

/* Lists base/rel: presets as rel/name, zips as their full path; folders are entered when recursive. */
static int walk(iter_t *it, const char *base, const char *rel, int recursive) {
	char dirpath[4096];
	snprintf(dirpath, sizeof(dirpath), "%s%s%s", base, *rel ? "/" : "", rel);
	DIR *d = opendir(dirpath);
	if(d == NULL) return -1;
	struct dirent *e;
	while((e = readdir(d)) != NULL) {
		if(strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
		char full[4096], sub[4096];
		snprintf(full, sizeof(full), "%s/%s", dirpath, e->d_name);
		snprintf(sub, sizeof(sub), "%s%s%s", rel, *rel ? "/" : "", e->d_name);
		struct stat st;
		if(stat(full, &st) != 0) continue;
		size_t len = strlen(e->d_name);
		if(S_ISDIR(st.st_mode)) {
			if(recursive) walk(it, base, sub, recursive);
		} else if(S_ISREG(st.st_mode)) {
			if(has_ext(e->d_name, len, ".milk")) add(&it->names, &it->count, &it->cap, sub, strlen(sub));
			else if(has_ext(e->d_name, len, ".zip")) add(&it->zips, &it->zcount, &it->zcap, full, strlen(full));
		}
	}
	closedir(d);
	return 0;
}

static uint32_t le32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24); }
static uint16_t le16(const unsigned char *p) { return p[0] | (p[1] << 8); }

/* Reads the zip's central directory and keeps the *.milk entries under prefix (relative to it). */
static int list_zip(iter_t *it, const char *zip, const char *prefix, int recursive) {
	FILE *f = fopen(zip, "rb");
	if(f == NULL) return -1;
	int res = -1;
	unsigned char *buf = NULL, *cd = NULL;
	if(fseek(f, 0, SEEK_END) != 0) goto out;
	long size = ftell(f);
	if(size < 22) goto out;
	long tail = size < 65557 ? size : 65557; /* end record (22) + longest comment */
	buf = malloc(tail);
	if(fseek(f, size - tail, SEEK_SET) != 0 || fread(buf, 1, tail, f) != (size_t)tail) goto out;
	long eocd = -1;
	for(long i = tail - 22; i >= 0; i--) {
		if(le32(buf + i) == 0x06054b50u) { eocd = i; break; }
	}
	if(eocd < 0) goto out;
	uint16_t entries = le16(buf + eocd + 10);
	uint32_t cdsize = le32(buf + eocd + 12), cdoff = le32(buf + eocd + 16);
	if((long)cdoff + (long)cdsize > size) goto out;
	cd = malloc(cdsize ? cdsize : 1);
	if(fseek(f, cdoff, SEEK_SET) != 0 || fread(cd, 1, cdsize, f) != cdsize) goto out;
	size_t plen = strlen(prefix);
	uint32_t p = 0;
	for(int n = 0; n < entries && p + 46 <= cdsize && le32(cd + p) == 0x02014b50u; n++) {
		uint16_t nlen = le16(cd + p + 28), xlen = le16(cd + p + 30), clen = le16(cd + p + 32);
		if(p + 46 + nlen > cdsize) break;
		const char *name = (const char *)cd + p + 46;
		if(nlen > plen && strncmp(name, prefix, plen) == 0) {
			const char *rest = name + plen;
			size_t rlen = nlen - plen;
			if(has_ext(rest, rlen, ".milk") && (recursive || memchr(rest, '/', rlen) == NULL)) {
				add(&it->names, &it->count, &it->cap, rest, rlen);
			}
		}
		p += 46 + nlen + xlen + clen;
	}
	res = 0;
out:
	free(buf);
	free(cd);
	fclose(f);
	return res;
}

static jobject to_java(JNIEnv *env, jclass cls, iter_t *it) {
	qsort(it->names, it->count, sizeof(char *), cmp);
	qsort(it->zips, it->zcount, sizeof(char *), cmp);
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
	jobject obj = ctor != NULL ? (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)it) : NULL;
	if(obj == NULL) iter_free(it);
	return obj;
}

/* Null when the folder can't be read. */
JNIEXPORT jobject JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1get_1dir_1names_1iterator(JNIEnv *env, jclass cls, jstring dirPath, jboolean recursive) {
	if(dirPath == NULL) return NULL;
	const char *dir = (*env)->GetStringUTFChars(env, dirPath, NULL);
	iter_t *it = iter_new();
	int res = walk(it, dir, "", recursive);
	(*env)->ReleaseStringUTFChars(env, dirPath, dir);
	if(res != 0) {
		iter_free(it);
		return NULL;
	}
	return to_java(env, cls, it);
}

/* Null when the zip can't be read. dirPath (may be null or empty) is the folder inside the zip. */
JNIEXPORT jobject JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1get_1zip_1names_1iterator(JNIEnv *env, jclass cls, jstring zipPath, jstring dirPath, jboolean recursive) {
	if(zipPath == NULL) return NULL;
	const char *zip = (*env)->GetStringUTFChars(env, zipPath, NULL);
	const char *dirChars = dirPath != NULL ? (*env)->GetStringUTFChars(env, dirPath, NULL) : NULL;
	const char *dir = dirChars != NULL ? dirChars : "";
	char prefix[4096];
	size_t dlen = strlen(dir);
	while(dlen > 0 && dir[0] == '/') { dir++; dlen--; }
	snprintf(prefix, sizeof(prefix), "%s%s", dir, dlen > 0 && dir[dlen - 1] != '/' ? "/" : "");
	iter_t *it = iter_new();
	int res = list_zip(it, zip, prefix, recursive);
	(*env)->ReleaseStringUTFChars(env, zipPath, zip);
	if(dirChars != NULL) (*env)->ReleaseStringUTFChars(env, dirPath, dirChars);
	if(res != 0) {
		iter_free(it);
		return NULL;
	}
	return to_java(env, cls, it);
}

JNIEXPORT jobject JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1get_1compiled_1names_1iterator(JNIEnv *env, jclass cls, jboolean recursive) {
	return to_java(env, cls, iter_new());
}

JNIEXPORT jobjectArray JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1get_1found_1zips(JNIEnv *env, jclass cls, jlong ctx) {
	iter_t *it = (iter_t *)(intptr_t)ctx;
	int n = it != NULL ? it->zcount : 0;
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for(int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, it->zips[i]);
		(*env)->SetObjectArrayElement(env, arr, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return arr;
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1has_1next(JNIEnv *env, jclass cls, jlong ctx) {
	iter_t *it = (iter_t *)(intptr_t)ctx;
	return it != NULL && it->pos < it->count;
}

/* Null after the last name. */
JNIEXPORT jstring JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1next(JNIEnv *env, jclass cls, jlong ctx) {
	iter_t *it = (iter_t *)(intptr_t)ctx;
	if(it == NULL || it->pos >= it->count) return NULL;
	return (*env)->NewStringUTF(env, it->names[it->pos++]);
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1verify(JNIEnv *env, jclass cls, jlong ctx) {
	return ctx != 0 && ((iter_t *)(intptr_t)ctx)->magic == ITER_MAGIC;
}

JNIEXPORT void JNICALL Java_com_lanvobex_milk_NativePresetNamesIterator_native_1release(JNIEnv *env, jclass cls, jlong ctx) {
	if(ctx != 0) iter_free((iter_t *)(intptr_t)ctx);
}

/* The renderer stand-in: a context and references that hold nothing but a tag. */
static jlong new_ref(void) {
	ref_t *r = malloc(sizeof(ref_t));
	r->magic = REF_MAGIC;
	return (jlong)(intptr_t)r;
}

static void free_ref(jlong h) {
	ref_t *r = (ref_t *)(intptr_t)h;
	if(r != NULL && r->magic == REF_MAGIC) {
		r->magic = 0;
		free(r);
	}
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_milk_Loader_native_1create(JNIEnv *env, jclass cls, jobject am, jstring pkgName, jstring pakName, jint userFlags, jint screenW, jint screenH, jint maxMeshSize) {
	return new_ref();
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_milk_Loader_native_1load_1aa(JNIEnv *env, jclass cls, jlong ctx, jobject bitmap, jint filterMode, jfloat scale, jfloat sampleRatio) {
	return ctx != 0 ? new_ref() : 0;
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_milk_Loader_native_1load_1preset_1by_1uri(JNIEnv *env, jobject thiz, jlong ctx, jstring zipPath, jstring name, jint queryFlags, jint decoderFlags, jboolean compiled) {
	return ctx != 0 && name != NULL ? new_ref() : 0;
}

JNIEXPORT void JNICALL Java_com_lanvobex_milk_Loader_native_1release(JNIEnv *env, jclass cls, jlong ctx) {
	free_ref(ctx);
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_milk_Loader_native_1set_1renderer_1egl_1context(JNIEnv *env, jclass cls, jlong ctx, jlong eglContext) {
	return ctx != 0;
}

JNIEXPORT void JNICALL Java_com_lanvobex_milk_TempNativeRef_native_1destroy(JNIEnv *env, jclass cls, jlong h) {
	free_ref(h);
}
