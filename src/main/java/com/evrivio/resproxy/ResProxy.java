/*
 * Bridges Cordova JavaScript calls to a native library that serves and caches app resources, while
 * supplying it with Java-side storage, networking and threading. execute parses the action
 * arguments and forwards them to native methods, turning native callbacks into plugin results.
 * Start must run first: it picks a writable cache folder, records it for later launches, creates
 * the worker pool and calls NativeStart. DownloadURL and RunOnWorkerThread submit work to that
 * pool and report back through native methods, so they need a started plugin. The threadPool field
 * is the shared state that marks the plugin as started.
 */
package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin {
	static final String TAG = "ResProxy";
	static {
		// Loads libresproxy.so when the class is initialized, which must happen before any native
		// method below is called; if the library is missing, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("resproxy");
	}
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView
            webView) {
		super.initialize(cordova,webView);
	}

	/**
	 * Null until Start succeeds and reset to null when NativeStart fails; DownloadURL and
	 * RunOnWorkerThread submit to it without a null check, so they need a successful Start first.
	 */
	ExecutorService threadPool;

	/**
	 * 使用系统默认的SSL证书校验
	 */
	private void useDefaultSSLCertificateCheck() {
		// Replaces the process-wide default socket factory for every HttpsURLConnection opened
		// afterwards; the null key and trust managers make TLS use the platform defaults. A
		// failure is only printed, and the previous default stays in place.
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// 使用系统默认的信任证书
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("start")) {
			// For example, args ["a", ["b","c"]] give ["a","b","c"]: the first URL is required,
			// and the optional second array is appended in order. The capacity of 3 is only an
			// initial size.
			ArrayList<String> downloadURLs = new ArrayList<>(3);
			downloadURLs.add(args.getString(0));
			if (!args.isNull(1)) {
				JSONArray arrayOfURL = args.getJSONArray(1);
				for (int i = 0, j = arrayOfURL.length(); i < j; ++i) {
					downloadURLs.add(arrayOfURL.getString(i));
				}
			}
			String[] realArray = new String[downloadURLs.size()];
			downloadURLs.toArray(realArray);
			boolean result = Start(realArray, cordova.getThreadPool());
			if (result)
				callbackContext.success();
			else
				callbackContext.error("error start server");
		} else if (action.equals("detectUpdate")) {
			DetectUpdate(args.getString(0), new DetectUpdateCallback() {
				@Override
				public void Run(int result, String cacheFolder) {
					// WebView methods must be called on the UI thread, so the cache clear is
					// posted there. The result is still sent right away, without waiting for the
					// clear.
					if (result > 0){//新版本有更新
						ResProxy.this.cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.clearCache();
							}
						});
					}
					PluginResult r0 = new PluginResult(PluginResult.Status.OK, result);
					PluginResult r1 = new PluginResult(PluginResult.Status.OK, cacheFolder);
					// A PluginResult built from a list of results is sent as a multipart message,
					// so JavaScript receives result and cacheFolder as two separate arguments.
					PluginResult pr = new PluginResult(PluginResult.Status.OK, Arrays.asList(r0, r1));
					callbackContext.sendPluginResult(pr);
				}
			});
		} else if (action.equals("preload")) {
			Preload(args.getString(0), new PreloadCallback() {
				@Override
				public void onProgress(int count, int totalCount, int type) {
					JSONObject jo = new JSONObject();
					try {
						jo.put("loaded", count);
						jo.put("total", totalCount);
						jo.put("phase", type);
					} catch (JSONException e) {//unlikely
						e.printStackTrace();
					}
					PluginResult s = new PluginResult(PluginResult.Status.OK, jo);
					// Keeping the callback leaves the JavaScript success handler registered, so
					// each progress event reaches it; onComplete then ends the call by passing
					// errorInfo to error().
					s.setKeepCallback(true);
					callbackContext.sendPluginResult(s);
				}

				@Override
				public void onComplete(String errorInfo) {
					callbackContext.error(errorInfo);
				}
			});
		} else if (action.equals("preloadRes")) {
			// The argument order here is resource name, then realm name. Progress is ignored, and
			// completion reports errorInfo through success().
			PreloadRes(args.getString(0), args.getString(1), new PreloadCallback() {
				@Override
				public void onProgress(int count, int totalCount, int type) {
				}

				@Override
				public void onComplete(String errorInfo) {
					callbackContext.success(errorInfo);
				}
			});
		} else if (action.equals("deleteCachedRes")) {
			DeleteCachedRes(args.getString(0), args.getString(1));
			// Succeeds as soon as the native call returns, with no status from DeleteCachedRes.
			callbackContext.success();
		}
		else {
			return false;
		}
		return true;
	}

	boolean isExternalStorageEmulated(File f) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return f.getAbsolutePath().contains("emulated");
		} else {
			return Environment.isExternalStorageEmulated(f);
		}
	}

	boolean Start(String[] downloadURLs, ExecutorService threadPool) {
		// Start runs only once. After a successful start, later calls return true without calling
		// NativeStart again; a failed start is tried again by the next call. The threadPool
		// argument is ignored; downloads use this fixed pool of 5 threads.
		if (this.threadPool != null) {
			return true;
		}

		this.threadPool = Executors.newFixedThreadPool(5);

		Context context = this.cordova.getActivity();
		File externalCacheFolder = null;
		//首先尝试读取缓存位置
		File prevLocationFile = new File(context.getFilesDir(), "lastCachePath.txt");
		try {
			if (prevLocationFile.exists() && prevLocationFile.isFile()) {
				BufferedReader br = new BufferedReader(new FileReader(prevLocationFile));
				String path = br.readLine();
				br.close();
				// An empty file makes readLine return null and new File(null) throw; the catch
				// below then leaves the folder unset and the search goes on.
				File prevCacheFolder = new File(path);
				if (prevCacheFolder.exists() && prevCacheFolder.isDirectory() && isStorageUseable(prevCacheFolder)) {//确保目录没有被移动或者删除
					externalCacheFolder = prevCacheFolder;//找到之前的路径则优先使用
				}
			}
		} catch (Exception e) {
			//failed to read cache setting
		}
		// Search order: the saved folder, then the first usable non-emulated cache dir (API 19 and
		// up), then the primary external cache dir if primary storage is not emulated, and finally
		// internal cache.
		if (externalCacheFolder == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//api>=19以上，可能存在多个外部存储，优先选择非emulated的
			File[] allPossibleCacheFolders = context.getExternalCacheDirs();
			if (allPossibleCacheFolders != null) {
				for (File f : allPossibleCacheFolders) {
					if (f != null && isExternalStorageEmulated(f) == false && isStorageUseable(f)) {
						externalCacheFolder = f;
						break;
					}
				}
			}
		}

		//仍然没有找到，判断一下防止有些sdk<19但是也有两个以上的外部存储（即emulated+可移除）
		if (externalCacheFolder == null) {
			File possibleExternalCacheDir = context.getExternalCacheDir();
			// The no-argument isExternalStorageEmulated checks only primary external storage,
			// which is what getExternalCacheDir returns.
			if (possibleExternalCacheDir != null && !Environment.isExternalStorageEmulated() && isStorageUseable(possibleExternalCacheDir)) {
				externalCacheFolder = possibleExternalCacheDir;
			}
		}
		if (externalCacheFolder == null) {
			externalCacheFolder = context.getCacheDir();//没有可能的选择了
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String prefix = context.getCacheDir().getAbsolutePath();
			if (!externalCacheFolder.getAbsolutePath().startsWith(prefix)) {//不在内部存储下
				try {
					if (Environment.isExternalStorageEmulated(externalCacheFolder)) {//是模拟的则不使用外部存储
						externalCacheFolder = context.getCacheDir();
					}
				} catch (Exception e) { }
			}
		}

		String externalCachePath = externalCacheFolder.getAbsolutePath();
		//记录上次缓存路径
		try {
			// Rewritten on every start attempt, so it always holds the folder used by the latest
			// attempt.
			BufferedWriter bw = new BufferedWriter(new FileWriter(prevLocationFile));
			bw.write(externalCachePath);
			bw.newLine();
			bw.close();
		} catch (Exception e) {
			BuglyLog.e(TAG, "cannot write to previois cache file:" + e.getMessage());
		}

		String curBundleName = "";
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			// The bundle name comes from the manifest meta-data "LobbyContentRealm" and falls back
			// to versionCode as text, e.g. 42 gives "42", also when the manifest has no meta-data.
			// If the lookup throws, the name stays "".
			Bundle metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			String versionCode = Integer.toString(packageInfo.versionCode);
			curBundleName = metaData == null ? versionCode : metaData.getString("LobbyContentRealm", versionCode);
		} catch (Exception e) {}
		// Native code gets the asset URL prefix as its default source, the bundle name, the URL
		// list, the chosen cache folder and the AssetManager for reading packaged assets.
		boolean started = NativeStart("file:///android_asset/", curBundleName, downloadURLs, externalCachePath, this.cordova.getActivity().getAssets());
		if (!started) {
			// Dropping the pool and resetting the field to null lets the next Start call try again
			// from scratch.
			this.threadPool.shutdown();
			this.threadPool = null;
		}
		return started;
	}

	private boolean isStorageUseable(File path) {
		if (path.isDirectory() == false) {
			BuglyLog.e(TAG, "path is not a directory:" + path.getAbsolutePath());
			return false;
		}

		//检查目录是否能够访问
		if (path.canWrite() == false || path.canRead() == false) {
			BuglyLog.i(TAG, "no permissions for access device:" + path.getAbsolutePath());
			return false;
		}

		// 200 * 1024 * 1024 = 209,715,200 bytes; less free space than that is only logged and does
		// not make the folder unusable.
		if (path.getUsableSpace() < 200 * 1024 * 1024) {
			BuglyLog.w(TAG, "insufficient space for device:" + path.getAbsolutePath());
		}

		//尝试读写
		File testFile = null;
		try {
			// The probe writes and reads a real file in the target folder, because the canRead and
			// canWrite flags alone may not show that I/O will succeed.
			testFile = File.createTempFile("ResProxyRWTest", ".tmp", path);
			FileWriter fw = new FileWriter(testFile);
			fw.write("res proxy write test file\n");
			fw.close();

			BufferedReader br = new BufferedReader(new FileReader(testFile));
			String content = br.readLine();
			br.close();
			return !content.equals("res proxy write test file\n");
		} catch (IOException e) {
			//只要出现读写异常就证明无法使用
			return false;
		} finally {
			//临时文件一定要删除
			if (testFile != null && testFile.exists()) {
				try {
					testFile.delete();
				} catch (Exception e) {
					BuglyLog.e(TAG, "failed to delete temp file");
				}
			}
		}
	}

	/**
	 * Native code runs the update check and reports through callback.Run with a count and the
	 * cache folder path.
	 */
	void DetectUpdate(String realmName, DetectUpdateCallback callback) {
		NativeDetectUpdate(realmName, callback);
	}

	/**
	 * Runs on the worker pool and reports to native code under ctxID: DownloadProgress after each
	 * chunk, then exactly one DownloadComplete with 200 or -1.
	 */
	void DownloadURL(final String url, final String filePath, final int ctxID) {
		this.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream os = null;
				try {
					URL urlObj = new URL(url);

					URLConnection c = urlObj.openConnection();

					// Timeouts are in milliseconds: 2 s to connect and 5 s between reads; when
					// either expires, the exception path reports -1.
					c.setConnectTimeout(2000);
					c.setReadTimeout(5000);
					is = c.getInputStream();
					// Writing to a ".downloading" sibling keeps a partial file away from filePath
					// until the rename.
					String tmpFile = filePath + ".downloading";
					File outFile = new File(filePath);
					File dir = new File(outFile.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					os = new FileOutputStream(tmpFile);

					// This is -1 when the server sends no length, and it is passed to native code
					// unchanged.
					int contentLength = c.getContentLength();
					byte[] buf = new byte[4096];
					int currentDataCount = 0;
					int read = is.read(buf);
					while(read >= 0) {
						os.write(buf, 0, read);
						currentDataCount += read;
						// Counts are cumulative: for a 10000-byte body with full 4096-byte reads,
						// progress reports 4096, 8192 and then 10000, each together with the chunk
						// just read.
						DownloadProgress(ctxID, currentDataCount, contentLength, buf, read);
						read = is.read(buf);
					}

					os.close();

					File tmp = new File(tmpFile);
					if (tmp.renameTo(outFile)) {//和拷贝不同,rename只在同分区有效
						DownloadComplete(ctxID, 200);
					} else {
						BuglyLog.e(TAG, "rename file returned error:[" + tmp.getAbsolutePath() + "]=>[" + outFile.getAbsolutePath() + "]");

						//如果这个时候out文件存在,则认为可以直接使用
						if (!outFile.exists() || !outFile.isFile()) {
							BuglyLog.e(TAG, "file rename failed and out file not exists,return error for retry");
							throw new IOException("file rename failed and out file not exists,throw error for retry");
						} else {
							BuglyLog.w(TAG, "file already exists before download complete,using exist one:" + outFile.getAbsolutePath());
						}

						DownloadComplete(ctxID, 200);
					}
				} catch (Exception e) {//很多异常，最后就报个无法下载即可
					BuglyLog.w(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
					// Any failure, including an I/O error, a bad URL or the rename check above,
					// ends with the same -1 status.
					DownloadComplete(ctxID, -1);//-1表示无法下载（因异常导致）
				} finally {
					try {
						if (os != null)
							os.close();
					} catch (IOException e) { }
					try {
						if (is != null)
							is.close();
					} catch (IOException e) { }
				}
			}
		});
	}

	/**
	 * Passes the native pointer back to native code on a pool thread; the Java side never reads
	 * ptr.
	 */
	void RunOnWorkerThread(final long ptr) {
		this.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				RunOnWorkerThreadCB(ptr);
			}
		});
	}

	/**
	 * NativeStart's boolean decides whether Start keeps the pool; the other natives report through
	 * the callback objects or the ctxID handed to them.
	 */
	native boolean NativeStart(String defaultDownloadURL, String curBundleName, String[] downloadURLs, String externalCacheFolder, AssetManager assets);
	native void NativeDetectUpdate(String realmName, DetectUpdateCallback callback);
	native void Preload(String realmName, PreloadCallback callback);
	native void PreloadRes(String resName, String realmName, PreloadCallback callback);
	native void DownloadComplete(int ctxID, int status);
	native void DownloadProgress(int ctxID, int completedSize, int totalSize, byte[] backupData, int backupDataSize);
	native void RunOnWorkerThreadCB(long ptr);

	native void DeleteCachedRes(String packageDir, String resName);
}
