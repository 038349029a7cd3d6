// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** Turns script values into Java values. */
public class TypeConverter {
	public static boolean jsObjectToJavaBoolean(Object value, Scriptable scope) {
		return Context.toBoolean(value);
	}

	/**
	 * A script object becomes a HashMap of its converted properties, a function a KrollFunction,
	 * undefined null; other values stay as they are.
	 */
	public static Object jsObjectToJavaObject(Object value, Scriptable scope) {
		if (value instanceof Function) {
			return new KrollFunction((Function) value);
		} else if (value instanceof Scriptable) {
			Scriptable object = (Scriptable) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Object id : object.getIds()) {
				String name = id.toString();
				map.put(name, jsObjectToJavaObject(object.get(name, object), scope));
			}
			return map;
		} else if (value == Undefined.instance) {
			return null;
		} else if (value instanceof CharSequence) {
			return value.toString();
		}
		return value;
	}
}
