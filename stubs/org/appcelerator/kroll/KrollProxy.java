// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.mozilla.javascript.Scriptable;

/** The Java object behind a script object: its properties and its event listeners. */
public class KrollProxy implements KrollProxySupport {
	private final HashMap<String, Object> properties = new HashMap<String, Object>();
	private final HashMap<String, List<KrollFunction>> listeners = new HashMap<String, List<KrollFunction>>();

	/** Makes the Java object of the given class and binds it to its script object. */
	public static KrollProxy createProxy(Class<? extends KrollProxy> proxyClass, Scriptable object, Object[] args, String creationUrl) {
		try {
			KrollProxy proxy = proxyClass.getDeclaredConstructor().newInstance();
			((Proxy) object).setProxy(proxy);
			return proxy;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot create " + proxyClass.getName(), ex);
		}
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Called after a script changed a property; nothing in this host reacts to it. */
	public void onPropertyChanged(String name, Object value) {
	}

	public synchronized void addEventListener(String name, KrollFunction listener) {
		if (!listeners.containsKey(name)) {
			listeners.put(name, new ArrayList<KrollFunction>());
		}
		listeners.get(name).add(listener);
	}

	/** Calls each listener added for the event, with the data as a script object. */
	public synchronized void fireEvent(String name, HashMap<String, Object> data) {
		if (listeners.containsKey(name)) {
			for (KrollFunction listener : listeners.get(name)) {
				listener.call(data);
			}
		}
	}
}
