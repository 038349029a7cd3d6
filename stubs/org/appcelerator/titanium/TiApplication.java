// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.titanium;

import android.app.Application;

/** The app: its context and the properties it declares. */
public class TiApplication extends Application {
	private static TiApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static TiApplication getInstance() {
		return instance;
	}

	public TiProperties getAppProperties() {
		return new TiProperties(this);
	}
}
