// Stand-in for the JavaScript app runtime that loads the module (no registry serves it), over the
// real Rhino engine: only what the module and the example call.
package org.appcelerator.kroll;

/** The Java side of a module that a script requires. */
public class KrollModule extends KrollProxy {
}
