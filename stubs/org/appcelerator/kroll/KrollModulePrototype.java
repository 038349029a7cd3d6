// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** The script prototype that every module shares: addEventListener(name, function). */
public class KrollModulePrototype extends Proxy {
	private static final String CLASS_TAG = "KrollModule";
	private static final int Id_addEventListener = 1;
	private static KrollModulePrototype krollModulePrototype;

	public static synchronized KrollModulePrototype getProxyPrototype() {
		if (krollModulePrototype == null) {
			krollModulePrototype = new KrollModulePrototype();
		}
		return krollModulePrototype;
	}

	protected int getMaxPrototypeId() {
		return Id_addEventListener;
	}

	@Override
	protected int findPrototypeId(String name) {
		// Only addEventListener is defined here; Titanium's proxy prototype also has
		// removeEventListener and fireEvent.
		return "addEventListener".equals(name) ? Id_addEventListener : 0;
	}

	@Override
	protected void initPrototypeId(int id) {
		initPrototypeMethod(CLASS_TAG, id, "addEventListener", 2);
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}
		if (args.length < 2 || !(args[1] instanceof Function)) {
			throw Context.reportRuntimeError("addEventListener: expected a name and a function");
		}
		((Proxy) thisObj).getProxy().addEventListener(Context.toString(args[0]), new KrollFunction((Function) args[1]));
		return Undefined.instance;
	}

	@Override
	public String getClassName() {
		return CLASS_TAG;
	}
}
