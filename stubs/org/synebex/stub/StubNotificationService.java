// Stand-in: the system notification service that a host hands to NotificationManagerProxy.
// Posting, cancelling and listing go to the app's NotificationManager; enabled flags, listeners,
// toasts, notification infos and the history of cancelled notifications are kept here.
package org.synebex.stub;

import android.app.INotificationManager;
import android.app.ITransientNotification;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.INotificationListener;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import org.synebex.NotificationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubNotificationService implements INotificationManager {

	private final Binder binder = new Binder();
	private final NotificationManager manager;
	/** Enabled flags by package and uid; a package not in the map is enabled. */
	private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
	private final Set<IBinder> listeners = new HashSet<IBinder>();
	private final List<ITransientNotification> toasts = new ArrayList<ITransientNotification>();
	/** Infos by package and id of the posted notifications. */
	private final Map<String, NotificationInfo> infos = new HashMap<String, NotificationInfo>();
	/** Cancelled notifications, the newest first. */
	private final List<StatusBarNotification> history = new ArrayList<StatusBarNotification>();

	public StubNotificationService(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	private void post(String pkg, String tag, int id, Notification notification, int[] idReceived) {
		manager.notify(tag, id, notification);
		infos.put(pkg + "/" + id, new NotificationInfo());
		if (idReceived != null && idReceived.length > 0) {
			idReceived[0] = id;
		}
	}

	private void cancel(String pkg, String tag, int id) {
		for (StatusBarNotification sbn : manager.getActiveNotifications()) {
			if (sbn.getId() == id && TextUtils.equals(sbn.getTag(), tag)) {
				history.add(0, sbn);
			}
		}
		manager.cancel(tag, id);
		infos.remove(pkg + "/" + id);
	}

	private void cancelAll(String pkg) {
		history.addAll(0, Arrays.asList(manager.getActiveNotifications()));
		manager.cancelAll();
		for (Iterator<String> keys = infos.keySet().iterator(); keys.hasNext();) {
			if (keys.next().startsWith(pkg + "/")) {
				keys.remove();
			}
		}
	}

	private void checkListener(INotificationListener listener) {
		if (listener == null || !listeners.contains(listener.asBinder())) {
			throw new SecurityException("Disallowed call from unknown listener: " + listener);
		}
	}

	@Override
	public boolean areNotificationsEnabledForPackage(String pkg) {
		return areNotificationsEnabledForPackage(pkg, Binder.getCallingUid());
	}

	@Override
	public boolean areNotificationsEnabledForPackage(String pkg, int uid) {
		Boolean value = enabled.get(pkg + "/" + uid);
		return value == null || value;
	}

	@Override
	public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
		setNotificationsEnabledForPackage(pkg, Binder.getCallingUid(), enabled);
	}

	@Override
	public void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) {
		this.enabled.put(pkg + "/" + uid, enabled);
	}

	@Override
	public void cancelAllNotifications(String pkg) {
		cancelAll(pkg);
	}

	@Override
	public void cancelAllNotifications(String pkg, int userId) {
		// Here userId is ignored and manager.cancelAll() drops every notification the app posted,
		// whatever pkg is. The system service instead cancels only that package's notifications
		// for that user.
		cancelAll(pkg);
	}

	@Override
	public void cancelAllNotificationsFromListener(INotificationListener listener) {
		checkListener(listener);
		cancelAll("");
	}

	@Override
	public void cancelNotification(String pkg, int id) {
		cancel(pkg, null, id);
	}

	@Override
	public void cancelNotificationFromListener(INotificationListener listener, String pkg, String tag, int id) {
		checkListener(listener);
		cancel(pkg, tag, id);
	}

	@Override
	public void cancelNotificationWithTag(String pkg, String tag, int id) {
		cancel(pkg, tag, id);
	}

	@Override
	public void cancelNotificationWithTag(String pkg, String tag, int id, int userId) {
		cancel(pkg, tag, id);
	}

	public void removeEdgeNotification(String pkg, int id, Bundle extras, int userId) {
		cancel(pkg, null, id);
	}

	@Override
	public void enqueueNotification(String pkg, int id, Notification notification, int[] idReceived) {
		post(pkg, null, id, notification, idReceived);
	}

	@Override
	public void enqueueNotificationWithTag(String pkg, String tag, int id, Notification notification,
			int[] idReceived) {
		post(pkg, tag, id, notification, idReceived);
	}

	@Override
	public void enqueueNotificationWithTag(String pkg, String tag, int id, Notification notification,
			int[] idReceived, int userId) {
		post(pkg, tag, id, notification, idReceived);
	}

	@Override
	public void enqueueNotificationWithTag(String pkg, String opPkg, String tag, int id,
			Notification notification, int[] idReceived, int userId) {
		// Here opPkg and userId are ignored; the notification is posted for pkg alone.
		post(pkg, tag, id, notification, idReceived);
	}

	@Override
	public void enqueueToast(String pkg, ITransientNotification callback, int duration) throws RemoteException {
		// Here the toast is shown at once and stays until cancelToast, and duration is ignored.
		// The system service queues toasts and hides each one after its duration.
		toasts.add(callback);
		callback.show(new Binder());
	}

	@Override
	public void cancelToast(String pkg, ITransientNotification callback) throws RemoteException {
		if (toasts.remove(callback)) {
			callback.hide();
		}
	}

	@Override
	public StatusBarNotification[] getActiveNotifications(String callingPkg) {
		return manager.getActiveNotifications();
	}

	@Override
	public StatusBarNotification[] getActiveNotificationsFromListener(INotificationListener listener) {
		checkListener(listener);
		return manager.getActiveNotifications();
	}

	@Override
	public StatusBarNotification[] getHistoricalNotifications(String callingPkg, int count) {
		List<StatusBarNotification> newest = history.subList(0, Math.min(count, history.size()));
		return newest.toArray(new StatusBarNotification[0]);
	}

	@Override
	public NotificationInfo getNotificationInfo(String pkg, int id) {
		return infos.get(pkg + "/" + id);
	}

	@Override
	public void registerListener(INotificationListener listener, ComponentName component, int userId) {
		listeners.add(listener.asBinder());
	}

	@Override
	public void unregisterListener(INotificationListener listener, int userId) {
		listeners.remove(listener.asBinder());
	}
}
