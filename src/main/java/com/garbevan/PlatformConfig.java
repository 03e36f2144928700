/*
 * Holds platform-wide feature switches read from Android integer and color resources, shared
 * through one eagerly created instance. Until init(Context) runs, every flag is false, the update
 * type is 0 and the alert button color is black. init reads each integer resource, treating
 * exactly 1 as true, and loads the custom button color only when its flag is on.
 */
package com.garbevan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Pankiaを利用するためのプラットフォーム毎の設定を管理します。
 * 
 */
public class PlatformConfig {

	private static PlatformConfig mInstance = new PlatformConfig();

	public static PlatformConfig getInstance() {
		return mInstance;
	}

	/**
	 * フルネームを利用するかどうか
	 */
	private boolean mIsUseFullName = false;

	/**
	 * フィーチャーストアを利用するかどうか
	 */
	private boolean mIsUseFeatureStore = false;
	
	/**
	 * プライバシーポリシーを表示するかどうか
	 **/
	private boolean mIsUsePrivacyPolicy = false;

	/** 強制アップデートの種別 */
	private int mForceUpdateType = 0;

	/** 独自のアラートボタン色を使うかどうか */
	private boolean mIsUseOriginalAleartButtonColor = false;
	private int mGarbevanAlertButtonColor = Color.BLACK;
	
	private boolean mIsUseGarbevanIconOnNotification = false;

	/**
	 * Private, so the static mInstance is the only instance.
	 */
	private PlatformConfig() {
	}

	/**
	 * PlatformConfig初期化処理
	 * 
	 * リソースから各種設定を読み込む
	 * 
	 * @param context
	 */
	public void init(Context context) {

		Resources res = context.getResources();

		// Only the value 1 enables a flag; 0, 2 or any other integer leaves it false.
		mIsUseFullName = res.getInteger(R.integer.IS_USE_FULLNAME) == 1;
		mIsUseFeatureStore = res.getInteger(R.integer.IS_USE_FEATURE_STORE) == 1;
		mIsUsePrivacyPolicy = res.getInteger(R.integer.IS_USE_PRIVACY_POLICY) == 1;
		// Stored as the raw resource integer, with no range check.
		mForceUpdateType = res.getInteger(R.integer.FORCE_UPDATE_TYPE);
		mIsUseOriginalAleartButtonColor = res.getInteger(R.integer.IS_USE_ORIGINAL_ALERT_BUTTON_COLOR) == 1;

		// With the flag off the color is not reset, so a second init keeps whatever color an
		// earlier call loaded.
		if (mIsUseOriginalAleartButtonColor) {
			mGarbevanAlertButtonColor = res.getColor(R.color.GARBEVAN_ALERT_BUTTON_COLOR);
		}

		mIsUseGarbevanIconOnNotification = res.getInteger(R.integer.IS_USE_GARBEVAN_ICON_ON_NOTIFICATION) == 1;
		
		PNLog.d(LogFilter.GARBEVAN_CONTROLLER, this.toString());
	}

	public boolean isUseFullName() {
		return mIsUseFullName;
	}

	public boolean isUseFeatureStore() {
		return this.mIsUseFeatureStore;
	}

	/**
	 * Reads the resource on every call, independent of the shared instance, so it works before
	 * init has run.
	 */
	public static boolean isUseFeatureStore(Context context) {
		Resources res = context.getResources();
		return res.getInteger(R.integer.IS_USE_FEATURE_STORE) == 1;
	}
	
	public boolean isUsePrivacyPolicy() {
		return this.mIsUsePrivacyPolicy;
	}

	public int getForceUpdateType() {
		return mForceUpdateType;
	}

	public boolean isUseOriginalAleartButtonColor() {
		return mIsUseOriginalAleartButtonColor;
	}

	public int getGarbevanAlertButtonColor() {
		return mGarbevanAlertButtonColor;
	}

	public boolean isUseGarbevanIconOnNotification() {
		return mIsUseGarbevanIconOnNotification;
	}
	/**
	 * inspect
	 *  @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("\n");
		strbuf.append("FullName       :" + mIsUseFullName + "\n");
		strbuf.append("Feature Strore :" + mIsUseFeatureStore + "\n");
		strbuf.append("Privacy Policy :" + mIsUsePrivacyPolicy + "\n");
		strbuf.append("Update Type    :" + mForceUpdateType + "\n");
		strbuf.append("Button Color   :" + mIsUseOriginalAleartButtonColor + "\n");
		// This second "Button Color" line prints the color int; the line above prints the on/off
		// flag.
		strbuf.append("Button Color   :" + mGarbevanAlertButtonColor + "\n");
		strbuf.append("Garbevan Icon    :" + mIsUseGarbevanIconOnNotification + "\n");
		return strbuf.toString();
	}

}
