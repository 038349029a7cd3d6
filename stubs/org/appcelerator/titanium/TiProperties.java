// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.titanium;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's properties, kept in its preferences. */
public class TiProperties {
	private final SharedPreferences preferences;

	public TiProperties(Context context) {
		preferences = context.getSharedPreferences("titanium", Context.MODE_PRIVATE);
	}

	public String getString(String name, String defaultValue) {
		return preferences.getString(name, defaultValue);
	}

	public void setString(String name, String value) {
		preferences.edit().putString(name, value).commit();
	}
}
