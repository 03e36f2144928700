package com.garbevan;

import android.content.Context;

import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Starts the controller without a visible activity, using the activity class name stored in
 * preferences to rebuild the start parameters.
 */
public class GarbevanControllerBackground {

	/**
	 * Returns null when no class name is stored or the parameters cannot be built; synchronized so
	 * concurrent calls do not start twice at once.
	 */
	public synchronized static GarbevanController start(Context context) {
		HashMap<String, Object> params = getGarbevanControllerStartParams(context);
		GarbevanController object = null;
		if (params != null) {
			GarbevanController.start(context.getApplicationContext(), params, null);
			object = GarbevanController.getInstance();
			GarbevanCore.getInstance().startLoginSystem(object.getAppContext().getMainLooper());
			PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "GarbevanController started in backGround.");
		}
		return object;
	}

	private static HashMap<String, Object> getGarbevanControllerStartParams(Context context) {
		String className = Preferences.getActivityClassName(context);
		HashMap<String, Object> map = null;
		if (className == null) return null;
		try {
			// The class needs a public no-arg constructor and public getGarbevanStartParams and
			// setContext; any reflection failure yields null.
			Class<?> activityClass = Class.forName(className);
			Object activity = activityClass.newInstance();
			Method getGarbevanStartParams = activity.getClass().getMethod(
					"getGarbevanStartParams", (Class<?>[]) null);
			Object result = getGarbevanStartParams.invoke(activity, (Object[]) null);
			map = (HashMap<String, Object>) result;
			// The context is attached only after getGarbevanStartParams runs, so that call must not
			// need resources from the context.
			Method setContext = activity.getClass().getMethod("setContext", Context.class);
			setContext.invoke(activity, context);
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}

}
