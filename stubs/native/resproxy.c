/*
 * Stand-in for the native library "resproxy" that ResProxy loads: its code is not in this
 * repository. It keeps the download URLs and the cache folder that NativeStart gets; resource R
 * of realm X lies at <URL>X/R for each URL, tried in order until one answers 200, and is cached
 * as <cache folder>/X/R. Every download goes through ResProxy.DownloadURL, and what follows it
 * runs on ResProxy's worker threads through RunOnWorkerThread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { DETECT_UPDATE, PRELOAD_LIST, PRELOAD_RES, SINGLE_RES };

/* One call of NativeDetectUpdate, Preload or PreloadRes. */
typedef struct Job {
	int kind;
	jobject callback;
	char *realm;
	int total, arrived, finished;
	char *errors;
} Job;

/* One resource being downloaded for a job; its id is the ctxID that ResProxy hands back. */
typedef struct Download {
	int id, url, status;
	Job *job;
	char *path, *file;
	struct Download *next;
} Download;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject proxy;
static char **urls;
static int url_count;
static char *cache_folder;
static Download *downloads;
static int next_id;

static char *join(const char *a, const char *b, const char *c) {
	char *s = malloc(strlen(a) + strlen(b) + strlen(c) + 1);
	strcpy(s, a);
	strcat(s, b);
	return strcat(s, c);
}

static char *copy_string(JNIEnv *env, jstring value) {
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *s = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return s;
}

static char *read_file(const char *file, long *size) {
	FILE *f = fopen(file, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	rewind(f);
	char *data = malloc(*size + 1);
	*size = fread(data, 1, *size, f);
	data[*size] = 0;
	fclose(f);
	return data;
}

static void request(JNIEnv *env, Download *d) {
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), "DownloadURL", "(Ljava/lang/String;Ljava/lang/String;I)V");
	char *url = join(urls[d->url], d->path, "");
	jstring jurl = (*env)->NewStringUTF(env, url);
	jstring jfile = (*env)->NewStringUTF(env, d->file);
	free(url);
	(*env)->CallVoidMethod(env, proxy, method, jurl, jfile, d->id);
	(*env)->DeleteLocalRef(env, jurl);
	(*env)->DeleteLocalRef(env, jfile);
}

/* Starts the download of <realm>/<name> into <cache folder>/<realm>/<name><suffix>. */
static void download(JNIEnv *env, Job *job, const char *name, const char *suffix) {
	Download *d = calloc(1, sizeof(Download));
	char *dir = join(cache_folder, "/", job->realm), *leaf = join(name, suffix, "");
	d->job = job;
	d->path = join(job->realm, "/", name);
	d->file = join(dir, "/", leaf);
	free(leaf);
	free(dir);
	pthread_mutex_lock(&lock);
	d->id = ++next_id;
	d->next = downloads;
	downloads = d;
	pthread_mutex_unlock(&lock);
	request(env, d);
}

static Job *new_job(JNIEnv *env, int kind, jstring realm, jobject callback) {
	Job *job = calloc(1, sizeof(Job));
	job->kind = kind;
	job->realm = copy_string(env, realm);
	job->callback = (*env)->NewGlobalRef(env, callback);
	job->errors = strdup("");
	return job;
}

static void free_job(JNIEnv *env, Job *job) {
	(*env)->DeleteGlobalRef(env, job->callback);
	free(job->realm);
	free(job->errors);
	free(job);
}

static void call(JNIEnv *env, Job *job, const char *name, const char *signature, ...) {
	va_list args;
	va_start(args, signature);
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, job->callback), name, signature);
	(*env)->CallVoidMethodV(env, job->callback, method, args);
	va_end(args);
}

static void complete(JNIEnv *env, Job *job, const char *errorInfo) {
	jstring text = (*env)->NewStringUTF(env, errorInfo);
	call(env, job, "onComplete", "(Ljava/lang/String;)V", text);
	(*env)->DeleteLocalRef(env, text);
	free_job(env, job);
}

static void fail(JNIEnv *env, Job *job, const char *path) {
	char *error = join("cannot download ", path, "");
	complete(env, job, error);
	free(error);
}

static void detect_update_done(JNIEnv *env, Download *d) {
	Job *job = d->job;
	char *dir = join(cache_folder, "/", job->realm);
	char *current = join(dir, "/version", "");
	int result = -1;
	if (d->status == 200) {
		long old_size = 0, new_size = 0;
		char *old_data = read_file(current, &old_size);
		char *new_data = read_file(d->file, &new_size);
		if (old_data && new_data && old_size == new_size && memcmp(old_data, new_data, new_size) == 0) {
			unlink(d->file);
			result = 0;
		} else {
			result = rename(d->file, current) == 0 ? 1 : -1;
		}
		free(old_data);
		free(new_data);
	}
	jstring folder = (*env)->NewStringUTF(env, dir);
	call(env, job, "Run", "(ILjava/lang/String;)V", result, folder);
	(*env)->DeleteLocalRef(env, folder);
	free(current);
	free(dir);
	free_job(env, job);
}

static void list_done(JNIEnv *env, Download *d) {
	Job *job = d->job;
	long size = 0;
	char *list = d->status == 200 ? read_file(d->file, &size) : NULL;
	if (!list) {
		fail(env, job, d->path);
		return;
	}
	call(env, job, "onProgress", "(III)V", 1, 1, 0);
	char **names = malloc((size + 1) * sizeof(char *)), *rest;
	int count = 0;
	for (char *line = strtok_r(list, "\r\n", &rest); line; line = strtok_r(NULL, "\r\n", &rest))
		names[count++] = line;
	job->kind = PRELOAD_RES;
	job->total = count;
	if (count == 0)
		complete(env, job, "");
	for (int i = 0; i < count; ++i)
		download(env, job, names[i], "");
	free(names);
	free(list);
}

static void resource_done(JNIEnv *env, Download *d) {
	Job *job = d->job;
	pthread_mutex_lock(&lock);
	int ok = d->status == 200;
	if (ok) {
		job->arrived++;
	} else {
		char *errors = join(job->errors, *job->errors ? ", " : "cannot download ", d->path);
		free(job->errors);
		job->errors = errors;
	}
	/* Progress is sent under the lock, so that no thread uses the job once the last one ends it. */
	if (ok)
		call(env, job, "onProgress", "(III)V", job->arrived, job->total, 1);
	int last = ++job->finished == job->total;
	pthread_mutex_unlock(&lock);
	if (last)
		complete(env, job, job->errors);
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject thiz,
		jstring defaultDownloadURL, jstring curBundleName, jobjectArray downloadURLs, jstring externalCacheFolder, jobject assets) {
	char *folder = copy_string(env, externalCacheFolder);
	if (!*folder) {
		free(folder);
		return JNI_FALSE;
	}
	cache_folder = folder;
	url_count = (*env)->GetArrayLength(env, downloadURLs);
	urls = calloc(url_count, sizeof(char *));
	for (int i = 0; i < url_count; ++i)
		urls[i] = copy_string(env, (*env)->GetObjectArrayElement(env, downloadURLs, i));
	proxy = (*env)->NewGlobalRef(env, thiz);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject thiz, jstring realmName, jobject callback) {
	download(env, new_job(env, DETECT_UPDATE, realmName, callback), "version", ".new");
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject thiz, jstring realmName, jobject callback) {
	download(env, new_job(env, PRELOAD_LIST, realmName, callback), "files", "");
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject thiz, jstring resName, jstring realmName, jobject callback) {
	char *name = copy_string(env, resName);
	download(env, new_job(env, SINGLE_RES, realmName, callback), name, "");
	free(name);
}

/* A failed download moves on to the next URL; the outcome is handled on a worker thread. */
JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject thiz, jint ctxID, jint status) {
	pthread_mutex_lock(&lock);
	Download *d = downloads, **link = &downloads;
	while (d && d->id != ctxID) {
		link = &d->next;
		d = d->next;
	}
	int retry = d && status != 200 && d->url + 1 < url_count;
	if (d && !retry)
		*link = d->next;
	pthread_mutex_unlock(&lock);
	if (!d)
		return;
	if (retry) {
		d->url++;
		request(env, d);
		return;
	}
	d->status = status;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proxy), "RunOnWorkerThread", "(J)V");
	(*env)->CallVoidMethod(env, proxy, method, (jlong)(intptr_t)d);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject thiz,
		jint ctxID, jint completedSize, jint totalSize, jbyteArray backupData, jint backupDataSize) {
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject thiz, jlong ptr) {
	Download *d = (Download *)(intptr_t)ptr;
	switch (d->job->kind) {
	case DETECT_UPDATE:
		detect_update_done(env, d);
		break;
	case PRELOAD_LIST:
		list_done(env, d);
		break;
	case PRELOAD_RES:
		resource_done(env, d);
		break;
	default:
		if (d->status == 200)
			complete(env, d->job, "");
		else
			fail(env, d->job, d->path);
	}
	free(d->path);
	free(d->file);
	free(d);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject thiz, jstring packageDir, jstring resName) {
	char *dir = copy_string(env, packageDir);
	char *name = copy_string(env, resName);
	char *file = join(cache_folder, "/", dir);
	char *path = join(file, "/", name);
	unlink(path);
	free(path);
	free(file);
	free(name);
	free(dir);
}
