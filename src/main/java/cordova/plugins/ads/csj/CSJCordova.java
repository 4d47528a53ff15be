/*
 * Plays one rewarded video ad per "playAD" call from JavaScript: the TTAdSdk is set up on first
 * use, an ad is loaded for the slot id in the first argument, shown on the UI thread, and its
 * outcome reported through the Cordova callback. The mIsPlaying flag is shared by the request and
 * its listeners. It is set before loading and cleared only when loading fails or the ad closes, so
 * each request ends with exactly one success or error.
 */
package cordova.plugins.ads.csj;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CSJCordova extends CordovaPlugin {

	/**
	 * Negative codes sent to JavaScript through context.error; this class sends ERROR and
	 * USER_CANCELED.
	 */
	static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
	static final int AD_ERROR_CODE_QUOTA_LIMIT       = -2;
	static final int AD_ERROR_CODE_ERROR             = -3;
	static final int AD_ERROR_CODE_USER_CANCELED     = -4;

	private static final String TAG = "CSJCordova";

	/**
	 * Created on the first playAD after SDK init, then reused by every later call.
	 */
	TTAdNative mTTAdNative = null;
	/**
	 * True from the start of PlayAD until onError or onAdClose.
	 */
	boolean mIsPlaying = false;


	@Override
	public void pluginInitialize() {
		super.pluginInitialize();
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext context) throws JSONException {

		if (action.equals("playAD")) {
			this.PlayAD(args, context);
			return true;
		}

		// Any other action returns false, which Cordova reports to JavaScript as an invalid
		// action.
		return false;
	}

	private void PlayAD(JSONArray args, final CallbackContext context) throws JSONException {

		// A call made while another ad is loading or showing fails at once with ERROR and leaves
		// the running request untouched.
		if (mIsPlaying) {
			context.error(AD_ERROR_CODE_ERROR);
			return ;
		}
		mIsPlaying = true;

		// Init runs once, because mTTAdNative is non-null after the first pass.
		if (null == mTTAdNative) {
			// Init ADs
			final String CSJ_ADS_APP_ID = webView.getPreferences().getString("CSJ_ADS_APP_ID", "");

			Context appCtx = this.cordova.getContext().getApplicationContext();
			ApplicationInfo appInfo = appCtx.getApplicationInfo();
			int stringId = appInfo.labelRes;
			// A labelRes of 0 means the app label is a literal string in nonLocalizedLabel rather
			// than a string resource.
			String appName = stringId == 0 ? appInfo.nonLocalizedLabel.toString() : appCtx.getString(stringId);
			TTAdSdk.init(this.cordova.getActivity(),
					new TTAdConfig.Builder()
							.appId( CSJ_ADS_APP_ID )
							.useTextureView(false) // 使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
							.appName(appName)
							.titleBarTheme(-1)
							.allowShowNotify(false) // 是否允许sdk展示通知栏提示,若设置为false则会导致通知栏不显示下载进度
							.allowShowPageWhenScreenLock(false) // 是否在锁屏场景支持展示广告落地页,若设置为true则在锁屏场景展示的广告落地页会在用户解锁后展示
							.debug(false) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
							.directDownloadNetworkType(4, 1) // 允许直接下载的网络状态集合
							.supportMultiProcess(false)
							.build());

			//创建TTAdNative对象,用于调用广告请求接口
			mTTAdNative = TTAdSdk.getAdManager().createAdNative(this.cordova.getActivity());
		}


		// Load and Show AD
		final String codeId = args.getString(0);
		// The slot id doubles as the reward name. Orientation is 1 only in portrait; landscape or
		// any other configuration gives 2.
		AdSlot adSlot = new AdSlot.Builder()
				//广告位id
				.setCodeId(codeId)
				//支持DeepLink
				.setSupportDeepLink(true)
				//广告数量
				.setAdCount(1)
				//设置想要的广告图片大小和方向
				.setImageAcceptedSize(1080, 1920)
				//奖励的名称
				.setRewardName(codeId)
				//奖励的数量
				.setRewardAmount(1)
				//用户ID
				.setUserID("")
				//设置激励视频的方向（1为垂直，2为水平）
				.setOrientation(this.cordova.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2)
				.build();

		mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				// Clearing the flag here lets the next playAD proceed after a failed load.
				context.error(AD_ERROR_CODE_ERROR);	// error
				mIsPlaying = false;
			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
					// Per-ad state set by the video callbacks and read once in onAdClose.
					boolean bVideoCompleted = false;
					boolean bUserSkipped = false;
					@Override
					public void onAdShow() {
						//广告展示
					}

					@Override
					public void onAdVideoBarClick() {
						//广告的下载bar点击回调
					}

					@Override
					public void onAdClose() {
						//用户从视频页关闭回调
						Log.d(TAG, "onAdClose");
						// Completion wins over skipping: if the video completed, success is sent
						// even when a skip was also recorded.
						if ( bVideoCompleted )
							context.success();	// success
						else if ( bUserSkipped )
							context.error(AD_ERROR_CODE_USER_CANCELED);		// Skipped
						else
							context.error(AD_ERROR_CODE_ERROR);				// error

						mIsPlaying = false;
					}

					@Override
					public void onVideoComplete() {
						//播放完毕回调
						// success
						bVideoCompleted = true;
					}

					@Override
					public void onVideoError() {
						//视频播放出错
					}

					@Override
					public void onSkippedVideo() {
						//用户跳过视频回调
						bUserSkipped = true;
					}

					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
						//奖励校验回调,若奖励校验服务端配置有效，建议接入此回调，可在服务端校验奖励的有效性
					}
				});
				// 在UI线程中展示激励视频广告
				cordova.getActivity().runOnUiThread(() -> {
					// The SDK call that shows the ad must run on the UI thread, while this load
					// callback may arrive on another thread.
					ad.showRewardVideoAd(cordova.getActivity());
				});
			}

			@Override
			public void onRewardVideoCached() {
				//视频缓存到本地的回调，本地有缓存之后就可以播放
			}
		});
    }
}
