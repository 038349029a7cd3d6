// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll.runtime.rhino;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxySupport;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.Scriptable;

/**
 * A script object backed by a Java KrollProxy. Its methods sit in the prototype map of size
 * getMaxPrototypeId(); its properties are Rhino instance ids, handed to the (id, start) forms.
 */
public abstract class Proxy extends IdScriptableObject {
	protected boolean isModule;
	private KrollProxy proxy;

	public Proxy() {
		if (getMaxPrototypeId() > 0) {
			activatePrototypeMap(getMaxPrototypeId());
		}
	}

	protected int getMaxPrototypeId() {
		return 0;
	}

	public KrollProxy getProxy() {
		return proxy;
	}

	public void setProxy(KrollProxy proxy) {
		this.proxy = proxy;
	}

	public Scriptable getRhinoObject() {
		return this;
	}

	/** Makes the Java object behind this script object. */
	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {
		return null;
	}

	/** A new script object of this class, bound to the Java object that createProxy makes. */
	public Scriptable jsConstructor(Scriptable scope, Object[] args) {
		try {
			Proxy object = getClass().getDeclaredConstructor().newInstance();
			object.setParentScope(scope);
			object.createProxy(null, args);
			return object;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot construct " + getClass().getName(), ex);
		}
	}

	public void setProperty(String name, Object value) {
		proxy.setProperty(name, value);
	}

	public void onPropertyChanged(String name, Object value) {
		proxy.onPropertyChanged(name, value);
	}

	@Override
	protected Object getInstanceIdValue(int id) {
		return getInstanceIdValue(id, this);
	}

	protected Object getInstanceIdValue(int id, Scriptable start) {
		return super.getInstanceIdValue(id);
	}

	@Override
	protected void setInstanceIdValue(int id, Object value) {
		setInstanceIdValue(id, this, value);
	}

	protected void setInstanceIdValue(int id, Scriptable start, Object value) {
		super.setInstanceIdValue(id, value);
	}
}
