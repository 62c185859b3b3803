/*
 * Stores the running Application in a static field for global access and starts crash reporting
 * when the process is created. onCreate routes through the static onApplicationCreate, which
 * stores the instance before calling BuglyUtils.Init.
 */
package com.dallalia.project;

import android.app.Application;
import android.util.Log;

import com.dallalia.project.crashreport.BuglyUtils;

public class GameApplicationBase extends Application {

	//========================public static method============================//
	public static Application _app;
	public static Application GetApplication() {
		return _app;
	}
	
	/**
	 * Assigns the static field before BuglyUtils.Init, so GetApplication already returns this
	 * instance during that call.
	 */
	public static void onApplicationCreate(Application _app) {
		GameApplicationBase._app = _app;
		Log.w("dallalia", "onApplicationCreate");
		BuglyUtils.Init(_app);
	}
	//========================public api method============================//
	@Override
	public void onCreate() {
		super.onCreate();
		onApplicationCreate(this);
	}
}
