package com.garbevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.garbevan.Config;
import com.garbevan.GarbevanActivity;
import com.garbevan.R;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.lang.reflect.InvocationTargetException;

/**
 * Base for dashboard screens: FINISH_HOME and FINISH_DISMISS returned by a child are passed up so
 * every stacked dashboard closes in turn.
 */
abstract public class BaseDashboardActivity extends GarbevanActivity {

	protected static final int FINISH_NORMAL = 0;
	protected static final int FINISH_HOME   = 1;
	protected static final int FINISH_DISMISS= 2;

	@Override
	protected void onGarbevanStartFailed() {
		super.onGarbevanStartFailed();
		//Garbevan Server に接続できませんでした。
		GarbevanAlertDialog alert = new GarbevanAlertDialog(this, getString(R.string.PN_UI_Connection_Fail),
				getString(R.string.PN_UI_SERVERERROR_invalid_api_method_message), 0);
		Button btn = alert.getOkButton();
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//ボタン押下でFailしたDashboardを閉じる.
				dismissDashboard();
			}
		});
		alert.show();
	}

	@Override
	protected Config getGameConfig() {
		return null;
	}

	/**
	 * Dispose DashboardActivity.
	 * The close animation is applied through AbstractOverrideTransition#overrideCloseTransition().<br />
	 * <br />
	 * 本メソッドで AbstractOverrideTransition#overrideCloseTransition() を呼び出し、終了アニメーションを指定している.<br />
	 */
	public void dismissDashboard() {
		dismissDashboard(false);
	}

	/**
	 * Dispose this Activity from [dispatch method of Activity].<br />
	 * [Result Code, and animation process] are performed sequentially.<br />
	 * ResultHandlerから本Activityを破棄する場合の処理.<br />
	 * [結果コード、アニメーション制御]も合わせて行う.<br />
	 *
	 * @param withEffect <code>[true]</code> : Do not use animation when disposing of this Activity.  本ActivityをstartActivityForResultで起動している場合.
	 *                   <code>[false]</code> : Use animation when disposing of this Activity. 本画面を起動し、開発者からdissmiss()された場合.
	 */
	private void dismissDashboard(boolean withEffect) {
		PNLog.d(LogFilter.DASHBOARD, "Start. " + withEffect);
		setResult(FINISH_DISMISS);
		finish();
		// Only the dashboard the developer dismissed plays the close animation; parents closing in
		// the chain skip it so it is not repeated.
		if (!withEffect) { AbstractOverrideTransition.getInstance().overrideCloseTransition(this); }
	}

	/**
	 * Back to the previous screen, when HOME button is pushed in JS.
	 * In addition, the animation can&#039;t be used.<br />
	 * <br />
	 * JSでHOMEボタンが押された場合、前画面へ戻る処理を行う.<br />
	 * <br />
	 */
	public void backToHomeDashboard() {
		PNLog.d(LogFilter.DASHBOARD, "Start");
		setResult(FINISH_HOME);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PNLog.i(LogFilter.DASHBOARD, "onActivityResult:" + resultCode);
		switch (resultCode) {
		case FINISH_HOME:
			backToHomeDashboard();
			break;
		case FINISH_DISMISS:
			// Passing true closes this parent without a second close animation.
			dismissDashboard(true);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 終了アニメーションの実装を SDK バージョンに応じてクラス名から生成して保持する.
	 */
	abstract static class AbstractOverrideTransition {
		private static AbstractOverrideTransition instance;

		static {
			// overridePendingTransition does not exist below API level 5, so a no-op
			// implementation is loaded by name there to keep the class from being linked on older
			// devices.
			String className = (Build.VERSION.SDK_INT >= 5)
								? "com.garbevan.ui.BaseDashboardActivity$OverrideTransition"
								: "com.garbevan.ui.BaseDashboardActivity$NullOverrideTransition";
			try {
				// If loading fails the exception is only printed and instance stays null, so
				// getInstance callers would then get a NullPointerException.
				instance = (AbstractOverrideTransition) Class.forName(className).getConstructor().newInstance();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		public static AbstractOverrideTransition getInstance() {
			return instance;
		}

		abstract public void overrideCloseTransition(Activity activity);
	}

	static class NullOverrideTransition extends AbstractOverrideTransition {

		public NullOverrideTransition() {}

		public void overrideCloseTransition(Activity activity) {}
	}

	static class OverrideTransition extends AbstractOverrideTransition {

		public OverrideTransition() {}

		public void overrideCloseTransition(Activity activity) {
			activity.overridePendingTransition(R.anim.pn_nomove, R.anim.pn_close_dashboard);
		}
	}

}
