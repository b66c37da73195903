package com.eldelin.android.shell.appname;

import android.app.Application;

public class GrappleApp extends Application {

	/**
	 * No app-wide setup here; WebShell is initialised by the activity.
	 */
	@Override
	public void onCreate() {
	}
}
