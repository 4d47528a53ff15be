package com.evrivio.resproxy;

/**
 * Called by the native side while Preload or PreloadRes downloads: progress per resource, then
 * completion with "" on success or a text naming what failed.
 */
public interface PreloadCallback {
	void onProgress(int count, int totalCount, int type);
	void onComplete(String errorInfo);
}
