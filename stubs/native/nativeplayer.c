/* Stand-in for the player's native library, which isn't in this repository: the JNI replacement
 * that SoLoader loads. It walks directories for DirScanner, reads and writes tags for TagReader,
 * FFMpegTagReader and TagWriter (handing the tag formats on to jaudiotagger through the Java half,
 * stubs/java/nativeplayer/TagIO.java), and gives NativeUtils its fd helpers. Other natives
 * (equalizer, visualizer) are filled by their own files here. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include <limits.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}

/* ---- media types by extension, as the walk reports them to fileFound ----
 * 10 is MP4 audio (properties read by FFMpegTagReader), 17 is what only FFMpegTagReader reads,
 * 21 a cue sheet, -1 not media. */
static const struct { const char *ext; int type; } media_types[] = {
	{"mp3", 1}, {"flac", 2}, {"ogg", 3}, {"oga", 3}, {"opus", 4}, {"wav", 5}, {"aif", 6}, {"aiff", 6},
	{"wma", 7}, {"ape", 8}, {"wv", 9}, {"m4a", 10}, {"m4b", 10}, {"mp4", 10}, {"dsf", 11}, {"dff", 11},
	{"aac", 17}, {"mka", 17}, {"webm", 17}, {"ac3", 17}, {"dts", 17}, {"tta", 17}, {"mpc", 17},
	{"cue", 21},
};

static int media_type_of(const char *name) {
	const char *dot = strrchr(name, '.');
	if (!dot) return -1;
	for (size_t i = 0; i < sizeof(media_types) / sizeof(media_types[0]); i++) {
		if (!strcasecmp(dot + 1, media_types[i].ext)) return media_types[i].type;
	}
	return -1;
}

/* ---- DirScanner ---- */

typedef struct {
	int list_dirs, list_all, recursive;
	int num_dirs;
	char **dirs;
} dir_scanner;

typedef struct {
	JNIEnv *env;
	jobject self;
	dir_scanner *s;
	jmethodID start_dir, file_found, end_dir;
	jfieldID cancelled;
	int stop;
} walk;

static int cancelled(walk *w) {
	if (w->stop || (*w->env)->ExceptionCheck(w->env)) return 1;
	if (w->cancelled && (*w->env)->GetBooleanField(w->env, w->self, w->cancelled)) return 1;
	return 0;
}

static jobject call_start_dir(walk *w, const char *path, const char *name, const struct stat *st, int depth, jobject pass) {
	JNIEnv *env = w->env;
	char real[PATH_MAX];
	jstring jpath = (*env)->NewStringUTF(env, path);
	jstring jname = (*env)->NewStringUTF(env, name);
	jstring jreal = realpath(path, real) ? (*env)->NewStringUTF(env, real) : NULL;
	jobject res = (*env)->CallObjectMethod(env, w->self, w->start_dir, jpath, jname, jreal, (jlong)st->st_mtime, (jint)depth, pass);
	(*env)->DeleteLocalRef(env, jpath);
	(*env)->DeleteLocalRef(env, jname);
	if (jreal) (*env)->DeleteLocalRef(env, jreal);
	return res;
}

static int call_end_dir(walk *w, const char *path, jobject pass) {
	JNIEnv *env = w->env;
	jstring jpath = (*env)->NewStringUTF(env, path);
	jboolean res = (*env)->CallBooleanMethod(env, w->self, w->end_dir, jpath, pass);
	(*env)->DeleteLocalRef(env, jpath);
	return res && !(*env)->ExceptionCheck(env);
}

static int skip_entry(const struct dirent *e) {
	return strcmp(e->d_name, ".") && strcmp(e->d_name, "..");
}

/* Files mode: startDirectory for dir itself, fileFound for its media files (every file with
 * listFilesAndDirs), then its subfolders when recursive, then endDirectory. Directory mode
 * (listDirectories): startDirectory/endDirectory for each subfolder of dir, descending into it
 * when recursive. A null passAlong from startDirectory skips that folder's contents; false from
 * fileFound or endDirectory ends the walk. */
static void walk_dir(walk *w, const char *dir, int depth, jobject pass) {
	JNIEnv *env = w->env;
	struct dirent **list;
	int n = scandir(dir, &list, skip_entry, alphasort);
	if (n < 0) return;
	jobject dir_pass = pass;
	struct stat st;
	if (!w->s->list_dirs) {
		/* the folder's own name: its last path segment, a trailing '/' left out */
		char name[PATH_MAX];
		size_t end = strlen(dir), start;
		while (end > 1 && dir[end - 1] == '/') end--;
		for (start = end; start > 0 && dir[start - 1] != '/'; start--);
		snprintf(name, sizeof(name), "%.*s", (int)(end - start), dir + start);
		stat(dir, &st);
		dir_pass = call_start_dir(w, dir, name[0] ? name : dir, &st, depth, pass);
		if (!dir_pass || cancelled(w)) goto done;
	}
	for (int pass_no = 0; pass_no < 2; pass_no++) { /* files first, then folders */
		for (int i = 0; i < n && !cancelled(w); i++) {
			char path[PATH_MAX];
			snprintf(path, sizeof(path), "%s%s%s", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", list[i]->d_name);
			if (stat(path, &st) != 0) continue;
			if (S_ISDIR(st.st_mode)) {
				if (pass_no == 0) continue;
				if (w->s->list_dirs) {
					jobject child = call_start_dir(w, path, list[i]->d_name, &st, depth, pass);
					if (cancelled(w)) break;
					if (child && w->s->recursive) walk_dir(w, path, depth + 1, child);
					if (cancelled(w) || !call_end_dir(w, path, child)) w->stop = 1;
					if (child) (*env)->DeleteLocalRef(env, child);
				} else if (w->s->recursive) {
					walk_dir(w, path, depth + 1, dir_pass);
				}
			} else if (pass_no == 0 && !w->s->list_dirs && S_ISREG(st.st_mode)) {
				int type = media_type_of(list[i]->d_name);
				if (type < 0 && !w->s->list_all) continue;
				jstring jpath = (*env)->NewStringUTF(env, path);
				jstring jname = (*env)->NewStringUTF(env, list[i]->d_name);
				jboolean go = (*env)->CallBooleanMethod(env, w->self, w->file_found, jpath, (jint)0, (jint)type, (jint)depth,
						(jlong)st.st_ino, (jlong)st.st_mtime, jname, NULL, NULL, dir_pass);
				(*env)->DeleteLocalRef(env, jpath);
				(*env)->DeleteLocalRef(env, jname);
				if (!go) w->stop = 1;
			}
		}
	}
	if (!w->s->list_dirs && !cancelled(w)) {
		if (!call_end_dir(w, dir, dir_pass)) w->stop = 1;
	}
done:
	if (dir_pass && dir_pass != pass) (*env)->DeleteLocalRef(env, dir_pass);
	for (int i = 0; i < n; i++) free(list[i]);
	free(list);
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_audioplayer_scanner_DirScanner_native_1init(JNIEnv *env, jobject self,
		jboolean list_dirs, jboolean list_all, jboolean recursive, jobjectArray dirs) {
	dir_scanner *s = calloc(1, sizeof(dir_scanner));
	s->list_dirs = list_dirs;
	s->list_all = list_all;
	s->recursive = recursive;
	s->num_dirs = dirs ? (*env)->GetArrayLength(env, dirs) : 0;
	s->dirs = calloc(s->num_dirs + 1, sizeof(char *));
	for (int i = 0; i < s->num_dirs; i++) {
		jstring d = (*env)->GetObjectArrayElement(env, dirs, i);
		if (!d) continue;
		const char *c = (*env)->GetStringUTFChars(env, d, NULL);
		s->dirs[i] = strdup(c);
		(*env)->ReleaseStringUTFChars(env, d, c);
		(*env)->DeleteLocalRef(env, d);
	}
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_lanvobex_audioplayer_scanner_DirScanner_native_1finalize(JNIEnv *env, jobject self, jlong ptr) {
	dir_scanner *s = (dir_scanner *)(intptr_t)ptr;
	for (int i = 0; i < s->num_dirs; i++) free(s->dirs[i]);
	free(s->dirs);
	free(s);
}

/* Walks baseDir, or every folder given to native_init when baseDir is null. */
JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_scanner_DirScanner_native_1scan(JNIEnv *env, jobject self, jlong ptr,
		jstring base_dir, jobject pass) {
	walk w = { env, self, (dir_scanner *)(intptr_t)ptr };
	if (!w.s) return -1;
	jclass cls = (*env)->GetObjectClass(env, self);
	w.start_dir = (*env)->GetMethodID(env, cls, "startDirectory",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JILjava/lang/Object;)Ljava/lang/Object;");
	w.file_found = (*env)->GetMethodID(env, cls, "fileFound",
			"(Ljava/lang/String;IIIJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Z");
	w.end_dir = (*env)->GetMethodID(env, cls, "endDirectory", "(Ljava/lang/String;Ljava/lang/Object;)Z");
	w.cancelled = (*env)->GetFieldID(env, cls, "cancelled", "Z");
	if (!w.cancelled) (*env)->ExceptionClear(env);
	if (!w.start_dir || !w.file_found || !w.end_dir) return -1;
	if (base_dir) {
		const char *c = (*env)->GetStringUTFChars(env, base_dir, NULL);
		walk_dir(&w, c, 0, pass);
		(*env)->ReleaseStringUTFChars(env, base_dir, c);
	} else {
		for (int i = 0; i < w.s->num_dirs && !cancelled(&w); i++) {
			if (w.s->dirs[i]) walk_dir(&w, w.s->dirs[i], 0, pass);
		}
	}
	return w.stop ? 1 : 0;
}

/* ---- tags: TagReader, FFMpegTagReader, TagWriter ---- */

static int max_tag = 16 * 1024 * 1024;

/* Moves art bytes that TagIO put into dst into an anonymous memory fd that dst then owns. */
static void art_to_fd(JNIEnv *env, jobject dst) {
	jclass cls = (*env)->GetObjectClass(env, dst);
	jfieldID f_art = (*env)->GetFieldID(env, cls, "albumArt", "[B");
	jbyteArray art = (*env)->GetObjectField(env, dst, f_art);
	if (!art) return;
	jsize len = (*env)->GetArrayLength(env, art);
	int fd = memfd_create("albumart", MFD_CLOEXEC);
	if (fd < 0) return;
	jbyte *b = (*env)->GetByteArrayElements(env, art, NULL);
	ssize_t done = 0;
	while (done < len) {
		ssize_t w = write(fd, b + done, len - done);
		if (w <= 0) break;
		done += w;
	}
	(*env)->ReleaseByteArrayElements(env, art, b, JNI_ABORT);
	if (done != len || lseek(fd, 0, SEEK_SET) != 0) {
		close(fd);
		return;
	}
	jmethodID set = (*env)->GetMethodID(env, cls, "setAlbumArt", "(I[BI)V");
	(*env)->CallVoidMethod(env, dst, set, (jint)fd, NULL, (jint)len);
}

static jint scan_file(JNIEnv *env, jstring path, jint fd, jint type1, jint bits, jobject dst) {
	jclass io = (*env)->FindClass(env, "nativeplayer/TagIO");
	if (!io) return 0;
	jmethodID read = (*env)->GetStaticMethodID(env, io, "read",
			"(Ljava/lang/String;IIIILcom/lanvobex/audioplayer/scanner/TagAndMeta;)I");
	jint res = (*env)->CallStaticIntMethod(env, io, read, path, fd, type1, bits, (jint)max_tag, dst);
	if ((*env)->ExceptionCheck(env)) return 0;
	if ((res & 4) && (bits & 0x300) >= 0x200) art_to_fd(env, dst);
	return res;
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1create(JNIEnv *env, jobject self, jstring charset) {
	const char *c = (*env)->GetStringUTFChars(env, charset, NULL);
	char *handle = strdup(c); /* the tag charset TagReader decodes with */
	(*env)->ReleaseStringUTFChars(env, charset, c);
	return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1release(JNIEnv *env, jobject self, jlong h) {
	free((void *)(intptr_t)h);
}

JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1scan_1file(JNIEnv *env, jobject self, jlong h,
		jstring uri, jint fd, jint type1, jint bits, jobject dst) {
	return scan_file(env, uri, fd, type1, bits, dst);
}

JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1scan_1file_1ar(JNIEnv *env, jobject self, jlong h,
		jcharArray uri, jint off, jint len, jint type1, jint bits, jobject dst) {
	jchar *c = (*env)->GetCharArrayElements(env, uri, NULL);
	jstring s = (*env)->NewString(env, c + off, len);
	(*env)->ReleaseCharArrayElements(env, uri, c, JNI_ABORT);
	return scan_file(env, s, -1, type1, bits, dst);
}

JNIEXPORT void JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1set_1max_1tag(JNIEnv *env, jclass cls, jint max) {
	max_tag = max;
}

/* A 1x1 BMP in an anonymous memory fd: what TagReader probes before asking for art as such an fd. */
JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_scanner_TagReader_native_1get_1test_1ashmem_1fd(JNIEnv *env, jclass cls) {
	static const unsigned char bmp[58] = {
		'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, /* file header */
		40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, /* info header */
		0x13, 0x0b, 0, 0, 0x13, 0x0b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0x40, 0x80, 0xc0, 0 /* one pixel, padded to 4 bytes */
	};
	int fd = memfd_create("ashmem_test", MFD_CLOEXEC);
	if (fd < 0) return -1;
	if (write(fd, bmp, sizeof(bmp)) != sizeof(bmp) || lseek(fd, 0, SEEK_SET) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_scanner_FFMpegTagReader_native_1scan_1file(JNIEnv *env, jclass cls,
		jstring path, jint fd, jint type1, jint bits, jobject dst) {
	return scan_file(env, path, fd, type1, bits, dst);
}

static jboolean write_tags(JNIEnv *env, jstring path, jint fd, jint type1, jobject tags) {
	jclass io = (*env)->FindClass(env, "nativeplayer/TagIO");
	if (!io) return JNI_FALSE;
	jmethodID wr = (*env)->GetStaticMethodID(env, io, "write", "(Ljava/lang/String;IILcom/lanvobex/audioplayer/scanner/TagAndMeta;)Z");
	jboolean res = (*env)->CallStaticBooleanMethod(env, io, wr, path, fd, type1, tags);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : res;
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_audioplayer_scanner_TagWriter_native_1write_1tags(JNIEnv *env, jclass cls,
		jstring path, jint type1, jobject tags) {
	return write_tags(env, path, -1, type1, tags);
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_audioplayer_scanner_TagWriter_native_1write_1tags_1fd(JNIEnv *env, jclass cls,
		jint fd, jint type1, jobject tags) {
	return write_tags(env, NULL, fd, type1, tags);
}

/* ---- NativeUtils: fd helpers ---- */

JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_native_1fd_1st_1mode(JNIEnv *env, jclass cls, jint fd) {
	struct stat st;
	return fstat(fd, &st) == 0 ? (jint)st.st_mode : 0;
}

JNIEXPORT jlong JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_native_1fd_1lseek(JNIEnv *env, jclass cls, jint fd,
		jlong off, jint whence) {
	return lseek(fd, off, whence);
}

JNIEXPORT void JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_native_1set_1fd(JNIEnv *env, jclass cls, jobject fdObj, jint fd) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdObj), "fd", "I");
	if (f) (*env)->SetIntField(env, fdObj, f, fd);
}

JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_native_1close_1fd(JNIEnv *env, jclass cls, jint fd) {
	return close(fd);
}

static void buffer_path(JNIEnv *env, jobject buf, char *out, size_t size, const char *suffix) {
	jclass cls = (*env)->GetObjectClass(env, buf);
	jcharArray data = (*env)->GetObjectField(env, buf, (*env)->GetFieldID(env, cls, "data", "[C"));
	jint len = (*env)->GetIntField(env, buf, (*env)->GetFieldID(env, cls, "sizeCopied", "I"));
	jchar *chars = (*env)->GetCharArrayElements(env, data, NULL);
	jstring s = (*env)->NewString(env, chars, len);
	(*env)->ReleaseCharArrayElements(env, data, chars, JNI_ABORT);
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s%s", c, suffix);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Opens (creating or emptying) the file named by a CharArrayBuffer for writing. */
JNIEXPORT jint JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_openTempFile(JNIEnv *env, jclass cls, jobject buf) {
	char path[PATH_MAX];
	buffer_path(env, buf, path, sizeof(path), "");
	return open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
}

JNIEXPORT jboolean JNICALL Java_com_lanvobex_audioplayer_jni_NativeUtils_renameTemp(JNIEnv *env, jclass cls, jobject from, jobject to) {
	char a[PATH_MAX], b[PATH_MAX];
	buffer_path(env, from, a, sizeof(a), "");
	buffer_path(env, to, b, sizeof(b), "");
	return rename(a, b) == 0;
}
