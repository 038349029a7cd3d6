/*
 * Connects a Rhino JavaScript object to a CloudpushModule Java proxy: script method calls and
 * property reads and writes are resolved by name to small integer ids, then dispatched to wrappers
 * that fetch the CloudpushModule behind the receiver, check arguments, convert values with
 * TypeConverter and forward the call. Method lookup runs findPrototypeId, then initPrototypeId,
 * which registers the function under CLASS_TAG, then execIdCall. Property access runs
 * findInstanceIdInfo, then getInstanceIdValue or setInstanceIdValue, then the getter_ and setter_
 * methods. A static singleton holds the first instance built of exactly this class, and
 * getPrototype chains other instances to it. Method wrappers rethrow every failure as a script
 * runtime error; the property path has no such wrapping.
 */
package ti.cloudpush;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModulePrototype;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxySupport;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class CloudpushModulePrototype extends KrollModulePrototype {
	/**
	 * Gates the per-call debug logging in every wrapper; error logging is not gated.
	 */
	private static final boolean DBG = TiConfig.LOGD;
	private static final String TAG = "CloudpushModulePrototype";
	/**
	 * The same string tags each registered method, is checked in execIdCall to claim a call, and
	 * is returned as the class name.
	 */
	private static final String CLASS_TAG = "CloudpushModule";

	// Static singleton instance
	private static CloudpushModulePrototype cloudpushModulePrototype = null;

	/**
	 * Returns null until an exact CloudpushModulePrototype has been built, and again after
	 * dispose.
	 */
	public static CloudpushModulePrototype getProxyPrototype() {
		return cloudpushModulePrototype;
	}

	/**
	 * After this, the next instance built of exactly this class becomes the singleton; until then
	 * getPrototype returns null for every instance.
	 */
	public static void dispose() {
		cloudpushModulePrototype = null;
	}

	public CloudpushModulePrototype() {
		super();

		// Register this module prototype as the singleton
		if (cloudpushModulePrototype == null && getClass().equals(CloudpushModulePrototype.class)) {
			cloudpushModulePrototype = this;
		}
		this.isModule = true;
	}

	@Override
	public Scriptable getPrototype()
	{
		// The singleton links to the parent module prototype and every other instance links to the
		// singleton, so a lookup climbs instance, then singleton, then the KrollModulePrototype
		// prototype.
		if (this == cloudpushModulePrototype) {
			return KrollModulePrototype.getProxyPrototype();
		} else {
			return cloudpushModulePrototype;
		}
	}

	protected Class<? extends Proxy> getParent() {
		return KrollModulePrototype.class;
	}

	/**
	 * Builds the CloudpushModule backing this Rhino object, passing the script arguments and
	 * creation URL through.
	 */
	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {

		return KrollProxy.createProxy(CloudpushModule.class, getRhinoObject(), args, creationUrl);

	}

	/**
	 * Pattern shared by the boolean setter wrappers: fetch the proxy, require at least one
	 * argument, require a Boolean, convert and forward; arguments past the first are ignored.
	 */
	public void setFocusAppOnPush(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setFocusAppOnPush()");
		}

		try {

			// The receiver is cast before the arguments are checked, so a wrong or null receiver
			// fails first; a null thisObj from execIdCall's walk raises a NullPointerException
			// here, which the catch converts.
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setFocusAppOnPush: Invalid number of arguments. Expected 1 but got " + args.length);

			// A JavaScript true or false arrives from Rhino as a java.lang.Boolean, so a number or
			// string such as 1 or "true" is rejected here, not coerced.
			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setFocusAppOnPush(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			// Rethrows any failure, including the argument errors above, as an exception the
			// script can catch.
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	/**
	 * Pattern shared by the getter wrappers: script arguments are ignored and the CloudpushModule
	 * value is returned as is.
	 */
	public Object getEnabled(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getEnabled()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getEnabled();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		// Reached only if throwAsScriptRuntimeEx returned instead of throwing; Java still requires
		// a value on this path.
		return Undefined.instance;
	}

	public void setShowTrayNotification(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setShowTrayNotification()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setShowTrayNotification: Invalid number of arguments. Expected 1 but got " + args.length);

			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setShowTrayNotification(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public Object getShowAppOnTrayClick(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getShowAppOnTrayClick()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getShowAppOnTrayClick();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	public Object getFocusAppOnPush(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getFocusAppOnPush()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getFocusAppOnPush();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	public Object getShowTrayNotificationsWhenFocused(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getShowTrayNotificationsWhenFocused()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getShowTrayNotificationsWhenFocused();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	public void setShowTrayNotificationsWhenFocused(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setShowTrayNotificationsWhenFocused()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setShowTrayNotificationsWhenFocused: Invalid number of arguments. Expected 1 but got " + args.length);

			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setShowTrayNotificationsWhenFocused(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	/**
	 * Unlike the boolean setters, there is no type check on the argument; it is converted to a
	 * Java object and cast to HashMap.
	 */
	public void retrieveDeviceToken(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "retrieveDeviceToken()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("retrieveDeviceToken: Invalid number of arguments. Expected 1 but got " + args.length);

			// A converted value that is not a HashMap throws ClassCastException, which the catch
			// turns into a script error.
			proxy.retrieveDeviceToken((HashMap) TypeConverter.jsObjectToJavaObject(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public Object getShowTrayNotification(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getShowTrayNotification()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getShowTrayNotification();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	/**
	 * Takes no arguments; any that are passed are ignored.
	 */
	public void clearStatus(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "clearStatus()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			proxy.clearStatus();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	/**
	 * setEnabled, setSingleCallback and setShowAppOnTrayClick below follow the same validation
	 * order as setFocusAppOnPush.
	 */
	public void setEnabled(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setEnabled()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setEnabled: Invalid number of arguments. Expected 1 but got " + args.length);

			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setEnabled(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public Object getSingleCallback(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getSingleCallback()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getSingleCallback();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	public Object getPushType(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getPushType()");
			}
		try {
			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			return proxy.getPushType();

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
		return Undefined.instance;
	}

	public void setSingleCallback(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setSingleCallback()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setSingleCallback: Invalid number of arguments. Expected 1 but got " + args.length);

			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setSingleCallback(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void setShowAppOnTrayClick(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setShowAppOnTrayClick()");
		}

		try {

			CloudpushModule proxy = (CloudpushModule)((Proxy)thisObj).getProxy();
			if (args.length < 1)
				throw new IllegalArgumentException("setShowAppOnTrayClick: Invalid number of arguments. Expected 1 but got " + args.length);

			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			proxy.setShowAppOnTrayClick(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));

		} catch (Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}



	/**
	 * Property getters are reached only through getInstanceIdValue; they use this object's own
	 * proxy and have no try/catch, so exceptions reach Rhino unconverted.
	 */
	public Boolean getter_enabled () {
	    if (DBG) {
			Log.d(TAG, "get enabled");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getEnabled();
	}
	/**
	 * Here a non-Boolean value is only logged; it is still handed to jsObjectToJavaBoolean and the
	 * converted result is passed to setEnabled, unlike the setEnabled method wrapper, which
	 * throws.
	 */
	public void setter_enabled (Object val) {
		if (DBG) {
			Log.d(TAG, "set enabled");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setEnabled(TypeConverter.jsObjectToJavaBoolean(val, this));
	}


	public Boolean getter_showTrayNotificationsWhenFocused () {
	    if (DBG) {
			Log.d(TAG, "get showTrayNotificationsWhenFocused");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getShowTrayNotificationsWhenFocused();
	}
	/**
	 * Same log-then-convert handling as setter_enabled; the other setter_ methods below repeat it.
	 */
	public void setter_showTrayNotificationsWhenFocused (Object val) {
		if (DBG) {
			Log.d(TAG, "set showTrayNotificationsWhenFocused");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setShowTrayNotificationsWhenFocused(TypeConverter.jsObjectToJavaBoolean(val, this));
	}


	public Boolean getter_focusAppOnPush () {
	    if (DBG) {
			Log.d(TAG, "get focusAppOnPush");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getFocusAppOnPush();
	}
	public void setter_focusAppOnPush (Object val) {
		if (DBG) {
			Log.d(TAG, "set focusAppOnPush");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setFocusAppOnPush(TypeConverter.jsObjectToJavaBoolean(val, this));
	}


	/**
	 * pushType has a getter but no setter_; writes are handled directly in setInstanceIdValue.
	 */
	public String getter_pushType() {
	    if (DBG) {
			Log.d(TAG, "get pushType");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getPushType();
	}

	public Boolean getter_showTrayNotification () {
	    if (DBG) {
			Log.d(TAG, "get showTrayNotification");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getShowTrayNotification();
	}
	public void setter_showTrayNotification (Object val) {
		if (DBG) {
			Log.d(TAG, "set showTrayNotification");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setShowTrayNotification(TypeConverter.jsObjectToJavaBoolean(val, this));
	}


	public Boolean getter_showAppOnTrayClick () {
	    if (DBG) {
			Log.d(TAG, "get showAppOnTrayClick");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getShowAppOnTrayClick();
	}
	public void setter_showAppOnTrayClick (Object val) {
		if (DBG) {
			Log.d(TAG, "set showAppOnTrayClick");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setShowAppOnTrayClick(TypeConverter.jsObjectToJavaBoolean(val, this));
	}


	public Boolean getter_singleCallback () {
	    if (DBG) {
			Log.d(TAG, "get singleCallback");
			}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();

	    return proxy.getSingleCallback();
	}
	public void setter_singleCallback (Object val) {
		if (DBG) {
			Log.d(TAG, "set singleCallback");
		}

		CloudpushModule proxy = (CloudpushModule)this.getProxy();
		if (!(val instanceof Boolean)) {
			String error = "Invalid value, expected type Boolean, got: " + val;
			Log.e(TAG, error);

		}
		proxy.setSingleCallback(TypeConverter.jsObjectToJavaBoolean(val, this));
	}

	//
	// PROTOTYPE QUERY
	//

	private static final int Id_constructor = 1,
		Id_setFocusAppOnPush = 2,
		Id_getEnabled = 3,
		Id_setShowTrayNotification = 4,
		Id_getShowAppOnTrayClick = 5,
		Id_getFocusAppOnPush = 6,
		Id_getShowTrayNotificationsWhenFocused = 7,
		Id_setShowTrayNotificationsWhenFocused = 8,
		Id_retrieveDeviceToken = 9,
		Id_getShowTrayNotification = 10,
		Id_clearStatus = 11,
		Id_setEnabled = 12,
		Id_getSingleCallback = 13,
		Id_getPushType = 14,
		Id_setSingleCallback = 15,
		Id_setShowAppOnTrayClick = 16,
		MAX_PROTOTYPE_ID = 16;

	/**
	 * Must equal the highest prototype id, 16; a new method needs a new id, a name case in
	 * findPrototypeId and an arity case in initPrototypeId.
	 */
	protected int getMaxPrototypeId() { return MAX_PROTOTYPE_ID; }

	/**
	 * Narrows the name to at most one candidate using its length and one distinguishing character,
	 * then confirms with a full comparison; 0 means not a method of this class. Example:
	 * "setFocusAppOnPush" has length 17, first char 's' and char 16 'h', so it gives 2, while
	 * "getEnabledX" (length 11, second char 'e') picks "getPushType", fails the comparison and
	 * gives 0. An empty name matches no length and gives 0.
	 */
	protected int findPrototypeId(String name) {
		int id = 0;
		String s = null;
		switch(name.length()) {
			// Four names share length 17; the first char splits set from get and the last char,
			// index 16, splits FocusAppOnPush ('h') from SingleCallback ('k').
			case 17: switch(name.charAt(0)) {
				case's' : switch(name.charAt(16)) {
					case 'h':
						s = "setFocusAppOnPush";
						id = Id_setFocusAppOnPush;
						break;
					case 'k':
						s = "setSingleCallback";
						id = Id_setSingleCallback;
						break;
				}
				break;
				case'g' : switch(name.charAt(16)) {
					case 'h':
						s = "getFocusAppOnPush";
						id = Id_getFocusAppOnPush;
						break;
					case 'k':
						s = "getSingleCallback";
						id = Id_getSingleCallback;
						break;
				}
				break;
			}
			break;
			// The same length-then-first-char split is used for the lengths 10, 23, 21 and 35
			// below, each holding one get and one set name.
			case 10: switch(name.charAt(0)) {
				case's':
					s = "setEnabled";
					id = Id_setEnabled;
					break;
				case'g':
					s = "getEnabled";
					id = Id_getEnabled;
					break;
			}
			break;
			case 23: switch(name.charAt(0)) {
				case's':
					s = "setShowTrayNotification";
					id = Id_setShowTrayNotification;
					break;
				case'g':
					s = "getShowTrayNotification";
					id = Id_getShowTrayNotification;
					break;
			}
			break;
			case 21: switch(name.charAt(0)) {
				case's':
					s = "setShowAppOnTrayClick";
					id = Id_setShowAppOnTrayClick;
					break;
				case'g':
					s = "getShowAppOnTrayClick";
					id = Id_getShowAppOnTrayClick;
					break;
			}
			break;
			case 35: switch(name.charAt(0)) {
				case's':
					s = "setShowTrayNotificationsWhenFocused";
					id = Id_setShowTrayNotificationsWhenFocused;
					break;
				case'g':
					s = "getShowTrayNotificationsWhenFocused";
					id = Id_getShowTrayNotificationsWhenFocused;
					break;
			}
			break;
			// Three names share length 11 and differ at index 1: 'o' for constructor, 'l' for
			// clearStatus, 'e' for getPushType.
			case 11: switch(name.charAt(1)) {
				case 'o':
					s = "constructor";
					id = Id_constructor;
					break;
				case 'l':
					s = "clearStatus";
					id = Id_clearStatus;
					break;
				case 'e':
					s = "getPushType";
					id = Id_getPushType;
					break;
			}
			break;
			// Only one name has length 19, so the candidate is chosen without inspecting any
			// character.
			case 19:
				s = "retrieveDeviceToken";
				id = Id_retrieveDeviceToken;
				break;
		}
		// The reference check skips equals when the caller passed the very same string; any
		// mismatch discards the candidate.
		if(s != null && s != name && !s .equals(name)) id = 0;
		return id;
	}

	/**
	 * Arity is 1 for each setter and retrieveDeviceToken and 0 for the rest; ids not listed fall
	 * through to the parent class, which handles its own methods.
	 */
	@Override
	protected void initPrototypeId(int id) {
		String name;
		short arity;
		switch(id) {
			case Id_constructor:
				arity = 0;
				name = "constructor";
				break;
			case Id_setFocusAppOnPush:
				arity = 1;
				name = "setFocusAppOnPush";
				break;
			case Id_getEnabled:
				arity = 0;
				name = "getEnabled";
				break;
			case Id_setShowTrayNotification:
				arity = 1;
				name = "setShowTrayNotification";
				break;
			case Id_getShowAppOnTrayClick:
				arity = 0;
				name = "getShowAppOnTrayClick";
				break;
			case Id_getFocusAppOnPush:
				arity = 0;
				name = "getFocusAppOnPush";
				break;
			case Id_getShowTrayNotificationsWhenFocused:
				arity = 0;
				name = "getShowTrayNotificationsWhenFocused";
				break;
			case Id_setShowTrayNotificationsWhenFocused:
				arity = 1;
				name = "setShowTrayNotificationsWhenFocused";
				break;
			case Id_retrieveDeviceToken:
				arity = 1;
				name = "retrieveDeviceToken";
				break;
			case Id_getShowTrayNotification:
				arity = 0;
				name = "getShowTrayNotification";
				break;
			case Id_clearStatus:
				arity = 0;
				name = "clearStatus";
				break;
			case Id_setEnabled:
				arity = 1;
				name = "setEnabled";
				break;
			case Id_getSingleCallback:
				arity = 0;
				name = "getSingleCallback";
				break;
			case Id_getPushType:
				arity = 0;
				name = "getPushType";
				break;
			case Id_setSingleCallback:
				arity = 1;
				name = "setSingleCallback";
				break;
			case Id_setShowAppOnTrayClick:
				arity = 1;
				name = "setShowAppOnTrayClick";
				break;
			default:
		        super.initPrototypeId(id);
				return;
		}
		// Registering with CLASS_TAG is what lets execIdCall later recognize these functions as
		// belonging to this class.
		initPrototypeMethod(CLASS_TAG, id, name, arity);
	}

	@Override
    public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Functions registered by a parent class carry another tag and are handed back to it.
		if (!f.hasTag(CLASS_TAG)) {
            return super.execIdCall(f, cx, scope, thisObj, args);
		}

        // Climbs the receiver's prototype chain to the first CloudpushModulePrototype, so an
        // object that inherits from a module instance reaches that instance; if none is found,
        // thisObj ends up null and the wrapper fails with a script error.
        while(thisObj != null) {
            if (thisObj instanceof CloudpushModulePrototype) {
                break;
            }
            thisObj = thisObj.getPrototype();
        }

		int id = f.methodId();
		switch(id) {
			// The constructor is delegated to jsConstructor with the script arguments; no receiver
			// is used.
			case Id_constructor: return jsConstructor(scope, args);
			case Id_setFocusAppOnPush:
				setFocusAppOnPush(cx, thisObj, args);
				return Undefined.instance;
			case Id_getEnabled:
				return getEnabled(cx, thisObj, args);
			case Id_setShowTrayNotification:
				setShowTrayNotification(cx, thisObj, args);
				return Undefined.instance;
			case Id_getShowAppOnTrayClick:
				return getShowAppOnTrayClick(cx, thisObj, args);
			case Id_getFocusAppOnPush:
				return getFocusAppOnPush(cx, thisObj, args);
			case Id_getShowTrayNotificationsWhenFocused:
				return getShowTrayNotificationsWhenFocused(cx, thisObj, args);
			case Id_setShowTrayNotificationsWhenFocused:
				setShowTrayNotificationsWhenFocused(cx, thisObj, args);
				return Undefined.instance;
			case Id_retrieveDeviceToken:
				retrieveDeviceToken(cx, thisObj, args);
				return Undefined.instance;
			case Id_getShowTrayNotification:
				return getShowTrayNotification(cx, thisObj, args);
			case Id_clearStatus:
				clearStatus(cx, thisObj, args);
				return Undefined.instance;
			case Id_setEnabled:
				setEnabled(cx, thisObj, args);
				return Undefined.instance;
			case Id_getSingleCallback:
				return getSingleCallback(cx, thisObj, args);
			case Id_getPushType:
				return getPushType(cx, thisObj, args);
			case Id_setSingleCallback:
				setSingleCallback(cx, thisObj, args);
				return Undefined.instance;
			case Id_setShowAppOnTrayClick:
				setShowAppOnTrayClick(cx, thisObj, args);
				return Undefined.instance;
			// Only ids registered under CLASS_TAG arrive here, so this is hit only for an id
			// outside 1 to 16.
			default: throw new IllegalArgumentException(String.valueOf(id));
		}
	}
	
	//
	// INSTANCE ID QUERY
	//

	private static final int
		Id_enabled = 1,
		Id_showTrayNotificationsWhenFocused = 2,
		Id_focusAppOnPush = 3,
		Id_pushType = 4,
		Id_showTrayNotification = 5,
		Id_showAppOnTrayClick = 6,
		Id_singleCallback = 7,
		MAX_INSTANCE_ID = Id_singleCallback;

	/**
	 * Must equal the highest instance id, which is Id_singleCallback (7).
	 */
	protected int getMaxInstanceId() { return MAX_INSTANCE_ID; }

	/**
	 * Uses the same length-and-character narrowing as findPrototypeId; for example "enabled"
	 * (length 7) gives 1 and "singleCallback" (length 14, first char 's') gives 7. A found id is
	 * packed with the PERMANENT attribute so the property cannot be deleted.
	 */
	protected int findInstanceIdInfo(String s) {
		int id = 0;
		String name = null;
		switch(s.length()) {
			case 7:
				name = "enabled";
				id = Id_enabled;
				break;
			case 8:
				name = "pushType";
				id = Id_pushType;
				break;
			case 14: switch(s.charAt(0)) {
				case 'f':
					name = "focusAppOnPush";
					id = Id_focusAppOnPush;
					break;
				case 's':
					name = "singleCallback";
					id = Id_singleCallback;
					break;
			}
			break;
			case 18:
				name = "showAppOnTrayClick";
				id = Id_showAppOnTrayClick;
				break;
			case 20:
				name = "showTrayNotification";
				id = Id_showTrayNotification;
				break;
			case 32:
				name = "showTrayNotificationsWhenFocused";
				id = Id_showTrayNotificationsWhenFocused;
				break;
		}

		if(name != null && name != s && !name.equals(s)) id = 0;
		// Not-found is returned as a bare 0 instead of being packed, which tells the caller this
		// is not an instance property.
		if (id == 0) {
		    return id;
		}
		return instanceIdInfo(PERMANENT, id);
	}

	/**
	 * Inverse of findInstanceIdInfo; ids outside 1 to 7 throw.
	 */
	protected String getInstanceIdName(int id) {
		switch(id) {
			case Id_enabled: return "enabled";
			case Id_showTrayNotificationsWhenFocused: return "showTrayNotificationsWhenFocused";
			case Id_focusAppOnPush: return "focusAppOnPush";
			case Id_pushType: return "pushType";
			case Id_showTrayNotification: return "showTrayNotification";
			case Id_showAppOnTrayClick: return "showAppOnTrayClick";
			case Id_singleCallback: return "singleCallback";
		}
		throw new IllegalArgumentException(String.valueOf(id));
	}

	/**
	 * The lookup may start on an object that only inherits from a module instance; the walk finds
	 * that instance, and this object is used when the chain holds none.
	 */
	protected Object getInstanceIdValue(int id, Scriptable start) {
		CloudpushModulePrototype proxy = this;
		while (start != null) {
			if (start instanceof CloudpushModulePrototype) {
				break;
			}
			start = start.getPrototype();
		}
		if (start instanceof CloudpushModulePrototype) {
			proxy = (CloudpushModulePrototype) start;
		}

		// Each id reads through the matching getter_, which fetches the live value from the
		// CloudpushModule on every read.
		switch(id) {
			case Id_enabled: return proxy.getter_enabled();
			case Id_showTrayNotificationsWhenFocused: return proxy.getter_showTrayNotificationsWhenFocused();
			case Id_focusAppOnPush: return proxy.getter_focusAppOnPush();
			case Id_pushType: return proxy.getter_pushType();
			case Id_showTrayNotification: return proxy.getter_showTrayNotification();
			case Id_showAppOnTrayClick: return proxy.getter_showAppOnTrayClick();
			case Id_singleCallback: return proxy.getter_singleCallback();
		}
		throw new IllegalArgumentException(String.valueOf(id));
	}

	/**
	 * Finds the target instance the same way as getInstanceIdValue, so a write through an
	 * inheriting object reaches the module instance it inherits from.
	 */
	protected void setInstanceIdValue(int id, Scriptable start, Object value) {
		CloudpushModulePrototype proxy = this;
		while (start != null) {
			if (start instanceof CloudpushModulePrototype) {
				break;
			}
			start = start.getPrototype();
		}
		if (start instanceof CloudpushModulePrototype) {
			proxy = (CloudpushModulePrototype) start;
		}

	 switch(id) {
		case Id_enabled: proxy.setter_enabled(value); break;
		case Id_showTrayNotificationsWhenFocused: proxy.setter_showTrayNotificationsWhenFocused(value); break;
		case Id_focusAppOnPush: proxy.setter_focusAppOnPush(value); break;
		// With no setter_pushType, the value is stored with setProperty first and then reported
		// through onPropertyChanged, in that order.
		case Id_pushType: 
			proxy.setProperty("pushType",value);
			proxy.onPropertyChanged("pushType", value); 
			 break;
		case Id_showTrayNotification: proxy.setter_showTrayNotification(value); break;
		case Id_showAppOnTrayClick: proxy.setter_showAppOnTrayClick(value); break;
		case Id_singleCallback: proxy.setter_singleCallback(value); break;
		default: throw new IllegalArgumentException(String.valueOf(id));
	 }
	}


	/**
	 * Returns the same tag used to register and claim this class's methods.
	 */
	public String getClassName() {
		return CLASS_TAG;
	}
}
