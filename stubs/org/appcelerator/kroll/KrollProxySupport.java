// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll;

/** What a script object's Java side is. */
public interface KrollProxySupport {
}
