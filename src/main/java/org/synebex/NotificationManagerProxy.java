/*
 * Wraps the platform notification service interface and forwards every method except asBinder to a
 * wrapped INotificationManager by reflection. Each forwarding method looks up the method of the
 * same name and parameter types on the wrapped object, makes it accessible and invokes it with the
 * caller's arguments. Lookup failures and exceptions from the wrapped call are logged through the
 * shared logger and then swallowed, so queries fall back to false or null and commands quietly do
 * nothing. The four enqueue methods first rewrite the notification: they put the host's
 * application icon on it, swap it for an auto-cancelling error notice when the bundle id is
 * nonzero and its content view, sound or LED values trip the checks, and drop action entries and
 * extra views whose ids exceed 0x7F000000. The host context, the bundle info and the wrapped
 * manager are set once in the constructor and shared by all methods.
 */
package org.synebex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.INotificationManager;
import android.app.ITransientNotification;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.INotificationListener;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * NotificationManager 代理类
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationManagerProxy implements INotificationManager{
	/**
	 * Passed to the shared ApkLogger when the class loads.
	 */
	public final static String TAG = "Notification";
	/**
	 * Static, so every proxy instance logs through this one logger. Each catch block in the class
	 * passes it the caught exception and the wrapped manager's class.
	 */
	public static ApkLogger logger = new ApkLogger(TAG, 6);
	/**
	 * Target of every forwarded call. asBinder dereferences it directly and each catch block calls
	 * getClass on it, so it must not be null.
	 */
	private INotificationManager notificationManager = null;
	/**
	 * Host context. The enqueue methods read its application icon for both the posted notification
	 * and any replacement, and pass it to setLatestEventInfo when they build the error notice.
	 */
	private Context base = null;
	/**
	 * Only its bundle id is read. A nonzero id turns on the three replacement checks in each
	 * enqueue method; an id of 0 skips them, but the action and view stripping still runs.
	 */
	private BundleInfo info = null;
	/**
	 * Stores the three references as given, without null checks. None of the fields is reassigned
	 * later.
	 */
	public NotificationManagerProxy(Context base, BundleInfo info, INotificationManager  notificationManager){
		this.notificationManager = notificationManager;
		this.base = base;
		this.info = info;
	}
	@Override
	public boolean areNotificationsEnabledForPackage(String pkg) {
		// The method is looked up again on every call, matched on a single String parameter. A
		// null lookup result skips the invoke and falls through to return false.
		Method areNotificationsEnabledForPackage = ReflectUtils.findDeclaredMethod(notificationManager, "areNotificationsEnabledForPackage",
				String.class);
		if (areNotificationsEnabledForPackage != null) {
			// Lets invoke reach the method even when the wrapped class does not make it public.
			// Every forwarding method repeats this before it invokes.
			areNotificationsEnabledForPackage.setAccessible(true);
			try {
				// invoke returns the primitive result boxed, so it is cast to Boolean and unboxed
				// for the boolean return.
				return (Boolean)areNotificationsEnabledForPackage.invoke(notificationManager,pkg);
			} catch (IllegalArgumentException e) {
				// All three catch blocks log and fall through. An exception thrown by the service
				// call itself arrives wrapped in InvocationTargetException and never reaches the
				// caller.
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		// Reached when the lookup fails or the call throws, so the caller cannot tell an error
		// apart from notifications being disabled.
		return false;
	}

	@Override
	public boolean areNotificationsEnabledForPackage(String pkg, int uid) {
		// Same shape as the one-argument overload but matched on (String, int). The uid is boxed
		// by invoke's varargs and unboxed again for the int parameter.
		Method areNotificationsEnabledForPackage = ReflectUtils.findDeclaredMethod(notificationManager, "areNotificationsEnabledForPackage",
				String.class, int.class);
		if (areNotificationsEnabledForPackage != null) {
			areNotificationsEnabledForPackage.setAccessible(true);
			try {
				return (Boolean)areNotificationsEnabledForPackage.invoke(notificationManager,pkg, uid);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		// Lookup failure or error gives false here too, as in the one-argument form.
		return false;
	}

	@Override
	public IBinder asBinder() {
		// Delegates directly without reflection, so the binder handed out belongs to the wrapped
		// service. Calls made through that binder bypass this proxy and its notification
		// rewriting.
		return notificationManager.asBinder();
	}

	@Override
	public void cancelAllNotifications(String pkg) {
		// The method returns nothing, so a failed lookup or a swallowed exception leaves the
		// caller no sign that nothing was cancelled.
		Method cancelAllNotifications = ReflectUtils.findDeclaredMethod(notificationManager, "cancelAllNotifications",
				String.class);
		if (cancelAllNotifications != null) {
			cancelAllNotifications.setAccessible(true);
			try {
				cancelAllNotifications.invoke(notificationManager,pkg);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		
	}

	@Override
	public void cancelAllNotifications(String pkg, int userId) {
		// Separate lookup matched on (String, int). If the wrapped class has no such overload, the
		// call does nothing and logs nothing.
		Method cancelAllNotifications = ReflectUtils.findDeclaredMethod(notificationManager, "cancelAllNotifications",
				String.class, int.class);
		if (cancelAllNotifications != null) {
			cancelAllNotifications.setAccessible(true);
			try {
				cancelAllNotifications.invoke(notificationManager,pkg, userId);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelAllNotificationsFromListener(
			INotificationListener listener) {
		// The listener goes to the wrapped call unchanged. Like every void method here, a failure
		// is only logged.
		Method cancelAllNotificationsFromListener = ReflectUtils.findDeclaredMethod(notificationManager, "cancelAllNotificationsFromListener",
				INotificationListener.class);
		if (cancelAllNotificationsFromListener != null) {
			cancelAllNotificationsFromListener.setAccessible(true);
			try {
				cancelAllNotificationsFromListener.invoke(notificationManager,listener);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelNotification(String pkg, int id) {
		// Matched on (String, int): pkg first, then the notification id, in the same order the
		// arguments are passed to invoke.
		Method cancelNotification = ReflectUtils.findDeclaredMethod(notificationManager, "cancelNotification",
				String.class, int.class);
		if (cancelNotification != null) {
			cancelNotification.setAccessible(true);
			try {
				cancelNotification.invoke(notificationManager,pkg, id);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelNotificationFromListener(INotificationListener listener,
			String pkg, String tag, int id) {
		// The parameter types must match the wrapped declaration exactly and in order: listener,
		// pkg, tag, id. The arguments to invoke follow that same order.
		Method cancelNotificationFromListener = ReflectUtils.findDeclaredMethod(notificationManager, "cancelNotificationFromListener",
				INotificationListener.class,
				String.class,
				String.class, int.class);
		if (cancelNotificationFromListener != null) {
			cancelNotificationFromListener.setAccessible(true);
			try {
				cancelNotificationFromListener.invoke(notificationManager, listener,
						 pkg,
						 tag, id);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelNotificationWithTag(String pkg, String tag, int id) {
		// The three-argument tagged cancel. The four-argument overload below adds the user id as a
		// separate int and does its own lookup.
		Method cancelNotificationWithTag = ReflectUtils.findDeclaredMethod(notificationManager, "cancelNotificationWithTag",
				String.class, String.class, int.class);
		if (cancelNotificationWithTag != null) {
			cancelNotificationWithTag.setAccessible(true);
			try {
				cancelNotificationWithTag.invoke(notificationManager, pkg, tag, id);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelNotificationWithTag(String pkg, String tag, int id,
			int userId) {
		// Matched on (String, String, int, int). The id and userId are both ints, so swapping them
		// would still match the lookup but cancel the wrong thing.
		Method cancelNotificationWithTag = ReflectUtils.findDeclaredMethod(notificationManager, "cancelNotificationWithTag",
				String.class, String.class, int.class, int.class);
		if (cancelNotificationWithTag != null) {
			cancelNotificationWithTag.setAccessible(true);
			try {
				cancelNotificationWithTag.invoke(notificationManager, pkg, tag, id, userId);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void cancelToast(String pkg, ITransientNotification callback) {
		// The callback is passed through unchanged, so the wrapped service receives the same
		// ITransientNotification object it was given by enqueueToast.
		Method cancelToast = ReflectUtils.findDeclaredMethod(notificationManager, "cancelToast",
				String.class,
				ITransientNotification.class);
		if (cancelToast != null) {
			cancelToast.setAccessible(true);
			try {
				cancelToast.invoke(notificationManager, pkg, callback);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	/**
	 * Rewrites the caller's Notification in place and may swap in a replacement before forwarding.
	 * With no return value and the posting errors swallowed, the caller cannot learn whether
	 * anything was posted.
	 */
	@Override
	public void enqueueNotification(String pkg, int id,
			Notification notification, int[] idReceived) {
		// Written into the caller's object before any replacement is considered, so the original
		// keeps the host icon even when a replacement is posted in its place.
		notification.icon = base.getApplicationInfo().icon;
		// The host's icon is shown at its default level.
		notification.iconLevel = 0;
		// a plugin (bundle id != 0) may not use custom layouts, sounds or LED settings; show an error notice instead
	    if (info.getBundleId() != 0 && notification.contentView!=null && notification.contentView.getLayoutId() > 0x7F000000) {
	    	// The replacement takes the host icon and the current time, and setLatestEventInfo
	    	// gives it the original's contentIntent, so tapping the notice still opens the
	    	// original target. From here on, the local variable points to the replacement, so the
	    	// remaining checks inspect it rather than the original.
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom layout Notification error", System.currentTimeMillis());
	    	// Assigns the flags outright, so flags set on the original, such as an ongoing flag,
	    	// are not carried over to the notice.
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \ncustom layout Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		
		// Also runs after a layout replacement. The replacement built above gets no sound from
		// this code, so this check then only fires for an original that reached this point
		// unreplaced.
		if (info.getBundleId() != 0 && notification.sound!=null) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		// Each LED value is compared as a signed int. For example, ledOnMS of 500 passes, and an
		// ledARGB of 0x7F123456 trips the check. A colour with a high alpha byte, such as
		// 0xFF00FF00, is negative as an int and passes.
		if (info.getBundleId() != 0 && (notification.ledARGB > 0x7F000000 || notification.ledOffMS > 0x7F000000 || notification.ledOnMS > 0x7F000000 )) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		// Applies whatever the bundle id, so the host's own notifications are stripped here as
		// well. The version guard keeps the actions field from being read below KitKat.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && notification.actions!=null) {
			// Entries are set to null in place instead of being removed, so the array keeps its
			// length and the caller's array sees the change. For example, an array of three with
			// the second icon over the bound ends up as [a, null, c].
			for (int index = 0; index < notification.actions.length; index++) {
				// An entry that is already null, from an earlier post of the same object, is skipped.
				if (notification.actions[index] != null && notification.actions[index].icon > 0x7F000000) {
					notification.actions[index] = null;
				}
			}
		}
		// Only the big view is dropped when its layout id exceeds the bound. The notification
		// itself is kept, unlike the content-view case above, which replaces the whole thing.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView!=null && notification.bigContentView.getLayoutId() > 0x7F000000) {
			notification.bigContentView = null;
		}
		// Same treatment for the ticker view, guarded to Honeycomb and later. After this step the
		// notification is in its final form for forwarding.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && notification.tickerView!=null && notification.tickerView.getLayoutId() > 0x7F000000) {
			notification.tickerView = null;
		}
		// The lookup happens only after all the rewriting, so if it fails the rewritten
		// notification is discarded and nothing is posted, although the caller's object has
		// already been changed.
		Method enqueueNotification = ReflectUtils.findDeclaredMethod(notificationManager, "enqueueNotification",
				String.class,
				int.class,
				Notification.class, int[].class);
		if (enqueueNotification != null) {
			enqueueNotification.setAccessible(true);
			try {
				// idReceived is passed as the same array reference, so any value the wrapped call
				// writes into it is visible to the caller.
				enqueueNotification.invoke(notificationManager, pkg, id, notification, idReceived);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	/**
	 * The tagged overload repeats the same rewriting step for step. A change to the checks has to
	 * be made in all four enqueue methods to keep them consistent.
	 */
	@Override
	public void enqueueNotificationWithTag(String pkg, String tag, int id,
			Notification notification, int[] idReceived) {
		// Set before the replacement checks, as in enqueueNotification, so the caller's object is
		// changed in every case.
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		// a plugin (bundle id != 0) may not use custom layouts, sounds or LED settings; show an error notice instead
	    if (info.getBundleId() != 0 && notification.contentView!=null && notification.contentView.getLayoutId() > 0x7F000000) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom layout Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \ncustom layout Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		
		if (info.getBundleId() != 0 && notification.sound!=null) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		if (info.getBundleId() != 0 && (notification.ledARGB > 0x7F000000 || notification.ledOffMS > 0x7F000000 || notification.ledOnMS > 0x7F000000 )) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		// Null entries already present in the actions array are skipped, as in enqueueNotification.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && notification.actions!=null) {
			for (int index = 0; index < notification.actions.length; index++) {
				if (notification.actions[index] != null && notification.actions[index].icon > 0x7F000000) {
					notification.actions[index] = null;
				}
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView!=null && notification.bigContentView.getLayoutId() > 0x7F000000) {
			notification.bigContentView = null;
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && notification.tickerView!=null && notification.tickerView.getLayoutId() > 0x7F000000) {
			notification.tickerView = null;
		}
		// Matched on (String, String, int, Notification, int[]). The tag sits between pkg and id,
		// matching the order of the invoke arguments.
		Method enqueueNotificationWithTag = ReflectUtils.findDeclaredMethod(notificationManager, "enqueueNotificationWithTag",
				String.class,
				String.class,
				int.class,
				Notification.class, int[].class);
		if (enqueueNotificationWithTag != null) {
			enqueueNotificationWithTag.setAccessible(true);
			try {
				enqueueNotificationWithTag.invoke(notificationManager, pkg, tag, id, notification, idReceived);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void enqueueNotificationWithTag(String pkg, String tag, int id,
			Notification notification, int[] idReceived, int userId) {
		// The user-id overload applies the same icon reset and checks before forwarding.
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		// a plugin (bundle id != 0) may not use custom layouts, sounds or LED settings; show an error notice instead
	    if (info.getBundleId() != 0 && notification.contentView!=null && notification.contentView.getLayoutId() > 0x7F000000) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom layout Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \ncustom layout Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		
		if (info.getBundleId() != 0 && notification.sound!=null) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		if (info.getBundleId() != 0 && (notification.ledARGB > 0x7F000000 || notification.ledOffMS > 0x7F000000 || notification.ledOnMS > 0x7F000000 )) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && notification.actions!=null) {
			for (int index = 0; index < notification.actions.length; index++) {
				if (notification.actions[index] != null && notification.actions[index].icon > 0x7F000000) {
					notification.actions[index] = null;
				}
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView!=null && notification.bigContentView.getLayoutId() > 0x7F000000) {
			notification.bigContentView = null;
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && notification.tickerView!=null && notification.tickerView.getLayoutId() > 0x7F000000) {
			notification.tickerView = null;
		}
		// Unlike the two shorter enqueue methods, the lookup here sits inside the try block. A
		// missing method is reported through android.util.Log under the tag "error" instead of
		// through the shared logger.
		Method enqueueNotificationWithTag;
		try {
			enqueueNotificationWithTag = ReflectUtils.findDeclaredMethod(notificationManager, "enqueueNotificationWithTag",
					String.class,
					String.class,
					int.class,
					Notification.class, int[].class, int.class);
			if (enqueueNotificationWithTag != null) {
				enqueueNotificationWithTag.setAccessible(true);
				// userId is forwarded last, after idReceived, matching the six parameter types in
				// the lookup.
				enqueueNotificationWithTag.invoke(notificationManager, pkg, tag, id, notification, idReceived, userId);
			}
			else{
				Log.e("error","enqueueNotificationWithTag");
			}
		} catch (IllegalArgumentException e) {
			logger.log(2, e, notificationManager.getClass());
		} catch (IllegalAccessException e) {
			logger.log(2, e, notificationManager.getClass());
		} catch (InvocationTargetException e) {
			logger.log(2, e, notificationManager.getClass());
		}
	}
	/**
	 * The opPkg overload works like the user-id overload, with opPkg forwarded between pkg and
	 * tag. The lint suppression covers API-level warnings in this body.
	 */
	@SuppressLint("NewApi")
	@Override
	public void enqueueNotificationWithTag(String pkg, String opPkg, String tag,
			int id, Notification notification, int[] idReceived, int userId) {
		// The caller's notification gets the host icon here before any checks, as in the other
		// three enqueue methods.
		notification.icon = base.getApplicationInfo().icon;
		notification.iconLevel = 0;
		// a plugin (bundle id != 0) may not use custom layouts, sounds or LED settings; show an error notice instead
	    if (info.getBundleId() != 0 && notification.contentView!=null && notification.contentView.getLayoutId() > 0x7F000000) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom layout Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \ncustom layout Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		
		if (info.getBundleId() != 0 && notification.sound!=null) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		if (info.getBundleId() != 0 && (notification.ledARGB > 0x7F000000 || notification.ledOffMS > 0x7F000000 || notification.ledOnMS > 0x7F000000 )) {
	    	Notification errorNotification = new Notification(base.getApplicationInfo().icon, "custom sound Notification error", System.currentTimeMillis());
	    	errorNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    	errorNotification.setLatestEventInfo(base, "custom layout Notification error", "Zenlavia plug can not use a \nsound Notification", notification.contentIntent);
	    	notification = errorNotification;
	    }
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && notification.actions!=null) {
			for (int index = 0; index < notification.actions.length; index++) {
				if (notification.actions[index] != null && notification.actions[index].icon > 0x7F000000) {
					notification.actions[index] = null;
				}
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView!=null && notification.bigContentView.getLayoutId() > 0x7F000000) {
			notification.bigContentView = null;
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && notification.tickerView!=null && notification.tickerView.getLayoutId() > 0x7F000000) {
			notification.tickerView = null;
		}
		Method enqueueNotificationWithTag;
		try {
			// The first three parameter types are all String, so the lookup cannot tell pkg, opPkg
			// and tag apart by type. The invoke call must keep the order pkg, opPkg, tag.
			enqueueNotificationWithTag = ReflectUtils.findDeclaredMethod(notificationManager, "enqueueNotificationWithTag",
					String.class,
					String.class,
					String.class,
					int.class,
					Notification.class, int[].class, int.class);
			if (enqueueNotificationWithTag != null) {
				enqueueNotificationWithTag.setAccessible(true);
				enqueueNotificationWithTag.invoke(notificationManager, pkg, opPkg, tag, id, notification, idReceived, userId);
			}
			else{
				// Only the lookup failure is reported this way; exceptions thrown during invoke go
				// to the shared logger in the catch blocks below.
				Log.e("error","enqueueNotificationWithTag");
			}
		} catch (IllegalArgumentException e) {
			logger.log(2, e, notificationManager.getClass());
		} catch (IllegalAccessException e) {
			logger.log(2, e, notificationManager.getClass());
		} catch (InvocationTargetException e) {
			logger.log(2, e, notificationManager.getClass());
		}
	}

	@Override
	public void enqueueToast(String pkg, ITransientNotification callback,
			int duration) {
		// Matched on (String, ITransientNotification, int). The duration is forwarded unchanged
		// and boxed by invoke.
		Method enqueueToast = ReflectUtils.findDeclaredMethod(notificationManager, "enqueueToast",
				String.class,
				ITransientNotification.class, int.class);
		if (enqueueToast != null) {
			enqueueToast.setAccessible(true);
			try {
				enqueueToast.invoke(notificationManager, pkg, callback, duration);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public StatusBarNotification[] getActiveNotifications(String callingPkg) {
		// Starts as null, so every failure path returns null rather than an empty array. Callers
		// that loop over the result must check for null first.
		StatusBarNotification[] getActiveNotifications = null;
		Method activeNotificationsMethod = ReflectUtils.findDeclaredMethod(notificationManager, "getActiveNotifications",
				String.class);
		if (activeNotificationsMethod != null) {
			activeNotificationsMethod.setAccessible(true);
			try {
				// The cast assumes the wrapped method returns a StatusBarNotification array. The
				// result, which may itself be null, is returned straight away.
				getActiveNotifications = (StatusBarNotification[])activeNotificationsMethod.invoke(notificationManager,callingPkg);
				return getActiveNotifications;
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		return getActiveNotifications;
	}

	@Override
	public StatusBarNotification[] getActiveNotificationsFromListener(
			INotificationListener listener) {
		// Same pattern as getActiveNotifications, keyed by listener instead of a package name. It
		// also gives null on any failure.
		StatusBarNotification[] getActiveNotificationsFromListener = null;
		Method activeNotificationsMethod = ReflectUtils.findDeclaredMethod(notificationManager, "getActiveNotificationsFromListener",
				INotificationListener.class);
		if (activeNotificationsMethod != null) {
			activeNotificationsMethod.setAccessible(true);
			try {
				// The listener is passed through as the only argument. The wrapped result is cast
				// and returned from inside the try.
				getActiveNotificationsFromListener = (StatusBarNotification[])activeNotificationsMethod.invoke(notificationManager,listener);
				return getActiveNotificationsFromListener;
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		return getActiveNotificationsFromListener;
	}

	@Override
	public StatusBarNotification[] getHistoricalNotifications(String callingPkg,
			int count) {
		// callingPkg and count are forwarded in order. A failure yields null, not an empty array.
		StatusBarNotification[] getHistoricalNotifications =null;
		// Matched on (String, int). A missing method skips the invoke and returns the initial
		// null.
		Method historicalNotificationsMethod = ReflectUtils.findDeclaredMethod(notificationManager, "getHistoricalNotifications",
				String.class, int.class);
		if (historicalNotificationsMethod != null) {
			historicalNotificationsMethod.setAccessible(true);
			try {
				getHistoricalNotifications = (StatusBarNotification[])historicalNotificationsMethod.invoke(notificationManager,callingPkg,count);
				return getHistoricalNotifications;
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		return getHistoricalNotifications;
	}

	@Override
	public NotificationInfo getNotificationInfo(String pkg, int id) {
		// Starts as null, so a lookup failure or swallowed exception returns null to the caller.
		NotificationInfo getNotificationInfo =null;
		Method notificationInfoMethod = ReflectUtils.findDeclaredMethod(notificationManager, "getNotificationInfo",
				String.class, int.class);
		if (notificationInfoMethod != null) {
			notificationInfoMethod.setAccessible(true);
			try {
				// The reflective result is cast to NotificationInfo. Unlike the array queries,
				// nothing here checks or converts the returned value before it is returned.
				getNotificationInfo = (NotificationInfo)notificationInfoMethod.invoke(notificationManager,pkg,id);
				return getNotificationInfo;
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		return getNotificationInfo;
	}

	@Override
	public void registerListener(INotificationListener listener,
			ComponentName component, int userId) {
		// The listener, component and user id are forwarded as given. A missing method leaves the
		// listener unregistered, with no error.
		Method registerListener = ReflectUtils.findDeclaredMethod(notificationManager, "registerListener",
				INotificationListener.class,
				ComponentName.class, int.class);
		if (registerListener != null) {
			registerListener.setAccessible(true);
			try {
				// Invoked with the arguments in declaration order: listener, component, userId.
				registerListener.invoke(notificationManager, listener, component, userId);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	public void removeEdgeNotification(String pkg, int id, Bundle extras, int userId) {
		Method removeEdgeNotification = ReflectUtils.findDeclaredMethod(notificationManager, "removeEdgeNotification",
				String.class, int.class, Bundle.class, int.class);
		if (removeEdgeNotification != null) {
			removeEdgeNotification.setAccessible(true);
			try {
				removeEdgeNotification.invoke(notificationManager, pkg, id, extras, userId);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void setNotificationsEnabledForPackage(String pkg, int uid,
			boolean enabled) {
		// The uid overload. Matched on (String, int, boolean); the boolean is boxed by invoke and
		// unboxed for the primitive parameter.
		Method setNotificationsEnabledForPackage = ReflectUtils.findDeclaredMethod(notificationManager, "setNotificationsEnabledForPackage",
				String.class, int.class, boolean.class);
		if (setNotificationsEnabledForPackage != null) {
			setNotificationsEnabledForPackage.setAccessible(true);
			try {
				setNotificationsEnabledForPackage.invoke(notificationManager, pkg, uid, enabled);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}

	@Override
	public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
		// Two-argument form matched on (String, boolean), separate from the uid overload above. If
		// the wrapped class has only one of the two forms, calls to the other do nothing.
		Method setNotificationsEnabledForPackage = ReflectUtils.findDeclaredMethod(notificationManager, "setNotificationsEnabledForPackage",
				String.class, boolean.class);
		if (setNotificationsEnabledForPackage != null) {
			setNotificationsEnabledForPackage.setAccessible(true);
			try {
				setNotificationsEnabledForPackage.invoke(notificationManager, pkg, enabled);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
		
	}

	@Override
	public void unregisterListener(INotificationListener listener, int userId) {
		// Matched on (INotificationListener, int). To undo a registration, the caller should pass
		// the same listener and user id that were given to registerListener.
		Method unregisterListener = ReflectUtils.findDeclaredMethod(notificationManager, "unregisterListener",
				INotificationListener.class, int.class);
		if (unregisterListener != null) {
			unregisterListener.setAccessible(true);
			try {
				unregisterListener.invoke(notificationManager,listener,userId);
			} catch (IllegalArgumentException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (IllegalAccessException e) {
				logger.log(2, e, notificationManager.getClass());
			} catch (InvocationTargetException e) {
				logger.log(2, e, notificationManager.getClass());
			}
		}
	}
}
