// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll.common;

/** The runtime's settings: debug logging is on. */
public class TiConfig {
	public static final boolean LOGD = true;
}
