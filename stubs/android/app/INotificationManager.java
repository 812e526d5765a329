// Stand-in: Android's hidden notification manager interface in the form NotificationManagerProxy
// was written against; no SDK jar holds that form. Compile-time only in effect: under Robolectric
// the SDK's own android.app.INotificationManager is loaded instead.
package android.app;

import android.content.ComponentName;
import android.os.IInterface;
import android.os.RemoteException;
import android.service.notification.INotificationListener;
import android.service.notification.StatusBarNotification;

import org.synebex.NotificationInfo;

/**
 * The real AIDL-generated interface also nests a Stub class that holds a Proxy; this stub declares
 * only the methods.
 */
public interface INotificationManager extends IInterface {

	boolean areNotificationsEnabledForPackage(String pkg) throws RemoteException;

	boolean areNotificationsEnabledForPackage(String pkg, int uid) throws RemoteException;

	void cancelAllNotifications(String pkg) throws RemoteException;

	void cancelAllNotifications(String pkg, int userId) throws RemoteException;

	void cancelAllNotificationsFromListener(INotificationListener listener) throws RemoteException;

	void cancelNotification(String pkg, int id) throws RemoteException;

	void cancelNotificationFromListener(INotificationListener listener, String pkg, String tag, int id)
			throws RemoteException;

	void cancelNotificationWithTag(String pkg, String tag, int id) throws RemoteException;

	void cancelNotificationWithTag(String pkg, String tag, int id, int userId) throws RemoteException;

	void cancelToast(String pkg, ITransientNotification callback) throws RemoteException;

	void enqueueNotification(String pkg, int id, Notification notification, int[] idReceived)
			throws RemoteException;

	void enqueueNotificationWithTag(String pkg, String tag, int id, Notification notification,
			int[] idReceived) throws RemoteException;

	void enqueueNotificationWithTag(String pkg, String tag, int id, Notification notification,
			int[] idReceived, int userId) throws RemoteException;

	void enqueueNotificationWithTag(String pkg, String opPkg, String tag, int id,
			Notification notification, int[] idReceived, int userId) throws RemoteException;

	void enqueueToast(String pkg, ITransientNotification callback, int duration) throws RemoteException;

	StatusBarNotification[] getActiveNotifications(String callingPkg) throws RemoteException;

	StatusBarNotification[] getActiveNotificationsFromListener(INotificationListener listener)
			throws RemoteException;

	StatusBarNotification[] getHistoricalNotifications(String callingPkg, int count) throws RemoteException;

	NotificationInfo getNotificationInfo(String pkg, int id) throws RemoteException;

	void registerListener(INotificationListener listener, ComponentName component, int userId)
			throws RemoteException;

	void setNotificationsEnabledForPackage(String pkg, int uid, boolean enabled) throws RemoteException;

	void setNotificationsEnabledForPackage(String pkg, boolean enabled) throws RemoteException;

	void unregisterListener(INotificationListener listener, int userId) throws RemoteException;
}
