package com.evrivio.resproxy;

/**
 * Called by the native side when NativeDetectUpdate has checked a realm's version: result is 1
 * when a new version was fetched, 0 when it is unchanged and -1 when it could not be fetched.
 */
public interface DetectUpdateCallback {
	void Run(int result, String cacheFolder);
}
