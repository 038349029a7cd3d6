// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A script function that Java code may call from any thread; it runs on the main thread. */
public class KrollFunction {
	private final Function function;

	public KrollFunction(Function function) {
		this.function = function;
	}

	public void call(final HashMap<String, Object> data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Context cx = Context.enter();
				try {
					Scriptable scope = ScriptableObject.getTopLevelScope(function);
					Scriptable event = cx.newObject(scope);
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						ScriptableObject.putProperty(event, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
					}
					function.call(cx, scope, scope, new Object[] { event });
				} catch (RhinoException ex) {
					Log.e("KrollFunction", "Script error: " + ex.getMessage());
				} finally {
					Context.exit();
				}
			}
		});
	}
}
