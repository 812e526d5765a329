/*
 * Builds two NotificationManagerProxy instances, one for the host (bundle 0) and one for a plugin
 * (bundle 7), over the same StubNotificationService. Each test calls the proxy and reads back what
 * the app's NotificationManager shadow received. The tests expect host notifications to get the
 * host icon, plugin notifications with a sound, LED value or layout in the app range to become a
 * fixed notice, and app-range actions and views to be dropped for any bundle. The remaining tests
 * check that cancelling, enable flags, listeners, notification infos and toasts reach the wrapped
 * service.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ITransientNotification;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.INotificationListener;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.synebex.stub.StubNotificationService;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerProxyTest {

    /**
     * Set as the application's icon in setUp, so a host-posted notification can be told apart from
     * one that kept its own star_on icon.
     */
    private static final int HOST_ICON = 0x7F020001;
    /**
     * Used both as a resource id and as an LED value. The tests treat values of this size as app
     * ids, and treat 0x7F000000 as just below the limit.
     */
    private static final int APP_ID = 0x7F000001;

    private Application context;
    private String pkg;
    private ShadowNotificationManager posted;
    private NotificationManagerProxy host;
    private NotificationManagerProxy plugin;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().icon = HOST_ICON;
        pkg = context.getPackageName();
        // The shadow records every notification posted through the app's NotificationManager,
        // which is where the stub service posts, so assertions see what the proxy finally passed
        // on.
        posted = shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE));
        // One service is shared by both proxies, so listeners and enabled flags set through one
        // are seen by the other. setUp runs before each test, so every test starts with a new
        // service.
        StubNotificationService service = new StubNotificationService(context);
        host = new NotificationManagerProxy(context, new BundleInfo(0), service);
        plugin = new NotificationManagerProxy(context, new BundleInfo(7), service);
    }

    /**
     * Each notification gets a content intent so that a test can check the intent survives when a
     * plugin notification is replaced.
     */
    private Notification notification(String text) {
        Notification notification = new Notification(android.R.drawable.star_on, text, 1000L);
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent("open"),
                PendingIntent.FLAG_IMMUTABLE);
        return notification;
    }

    @Test
    public void hostNotificationIsPostedWithHostIcon() {
        Notification notification = notification("hello");
        notification.sound = Uri.parse("content://sound");
        // The host's sound is expected to stay; only the icon changes. The int[1] gives the
        // service a slot to write the id back into.
        host.enqueueNotification(pkg, 1, notification, new int[1]);

        Notification sent = posted.getNotification(1);
        assertEquals(HOST_ICON, sent.icon);
        assertEquals("hello", sent.tickerText);
        assertEquals(notification.sound, sent.sound);
    }

    @Test
    public void pluginSoundIsReplacedByNoticeKeepingContentIntent() {
        Notification notification = notification("hello");
        notification.sound = Uri.parse("content://sound");
        plugin.enqueueNotification(pkg, 2, notification, new int[1]);

        Notification sent = posted.getNotification(2);
        // A plugin's sound makes the proxy post a different Notification object. In it the ticker
        // is the fixed notice and the sound is gone, while the original content intent is kept and
        // auto-cancel is set.
        assertNotSame(notification, sent);
        assertEquals("custom sound Notification error", sent.tickerText);
        assertNull(sent.sound);
        assertSame(notification.contentIntent, sent.contentIntent);
        assertEquals(Notification.FLAG_AUTO_CANCEL, sent.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void pluginLayoutAndLedOverAppIdGiveNoticeAndOthersPass() {
        Notification layout = notification("layout");
        layout.contentView = new RemoteViews(pkg, APP_ID);
        // A null idReceived must be accepted; the stub skips the id write-back when the array is
        // null or empty.
        plugin.enqueueNotification(pkg, 3, layout, null);
        assertEquals("custom layout Notification error", posted.getNotification(3).tickerText);

        Notification led = notification("led");
        led.ledOnMS = APP_ID;
        plugin.enqueueNotification(pkg, 4, led, null);
        // An app-range LED time gives the sound notice, not the layout notice, so the ticker text
        // shows which check fired.
        assertEquals("custom sound Notification error", posted.getNotification(4).tickerText);

        Notification atLimit = notification("at limit");
        // 0x7F000000 as the layout id and LED colour is just below the limit, so the very same
        // object is expected to pass through.
        atLimit.contentView = new RemoteViews(pkg, 0x7F000000);
        atLimit.ledARGB = 0x7F000000;
        plugin.enqueueNotification(pkg, 5, atLimit, null);
        assertSame(atLimit, posted.getNotification(5));
    }

    @Test
    public void appActionsAndViewsAreDroppedForAnyBundle() {
        // Runs the same check for both bundles, because dropping app-range actions and views is
        // expected regardless of the caller.
        for (NotificationManagerProxy proxy : new NotificationManagerProxy[] {host, plugin}) {
            Notification notification = notification("views");
            notification.actions = new Notification.Action[] {
                    new Notification.Action(APP_ID, "app", null),
                    new Notification.Action(android.R.drawable.star_on, "system", null)};
            notification.bigContentView = new RemoteViews(pkg, APP_ID);
            notification.tickerView = new RemoteViews(pkg, APP_ID);
            proxy.enqueueNotification(pkg, 6, notification, null);

            Notification sent = posted.getNotification(6);
            // Here the original object is posted, edited in place: the action with the app id
            // becomes null while the system-icon action keeps its place.
            assertSame(notification, sent);
            assertNull(sent.actions[0]);
            assertEquals("system", sent.actions[1].title);
            assertNull(sent.bigContentView);
            assertNull(sent.tickerView);

            // Posting the already stripped notification again through all four enqueue forms must
            // not fail on the null action slot, and the kept action must survive each pass.
            proxy.enqueueNotification(pkg, 6, notification, null);
            proxy.enqueueNotificationWithTag(pkg, null, 6, notification, null);
            proxy.enqueueNotificationWithTag(pkg, null, 6, notification, null, 0);
            proxy.enqueueNotificationWithTag(pkg, pkg, null, 6, notification, null, 0);
            assertEquals("system", posted.getNotification(6).actions[1].title);
        }
    }

    @Test
    public void everyEnqueueFormPostsThroughWrappedManager() {
        plugin.enqueueNotification(pkg, 11, notification("a"), null);
        plugin.enqueueNotificationWithTag(pkg, "b", 12, notification("b"), null);
        plugin.enqueueNotificationWithTag(pkg, "c", 13, notification("c"), null, 0);
        plugin.enqueueNotificationWithTag(pkg, pkg, "d", 14, notification("d"), null, 0);

        assertEquals("a", posted.getNotification(11).tickerText);
        // Tagged notifications are looked up by tag and id, and the untagged id 11 by id alone;
        // all four are active afterwards.
        assertEquals("b", posted.getNotification("b", 12).tickerText);
        assertEquals("c", posted.getNotification("c", 13).tickerText);
        assertEquals("d", posted.getNotification("d", 14).tickerText);
        assertEquals(4, plugin.getActiveNotifications(pkg).length);
    }

    @Test
    public void cancelByIdTagAndAllLeavesNothingActive() {
        plugin.enqueueNotification(pkg, 1, notification("a"), null);
        plugin.enqueueNotificationWithTag(pkg, "b", 2, notification("b"), null);
        plugin.enqueueNotification(pkg, 3, notification("c"), null);
        plugin.enqueueNotification(pkg, 4, notification("d"), null);

        // Two of the four go, one by id alone and one by tag and id. That leaves ids 3 and 4 for
        // cancelAllNotifications to remove.
        plugin.cancelNotification(pkg, 1);
        plugin.cancelNotificationWithTag(pkg, "b", 2);
        assertEquals(2, plugin.getActiveNotifications(pkg).length);
        plugin.cancelAllNotifications(pkg);
        assertEquals(0, plugin.getActiveNotifications(pkg).length);
    }

    @Test
    public void enabledFlagReadsBack() {
        // A package never set reads as enabled. The forms without a uid use the calling uid, so
        // the checks on 42 and 43 show that flags are kept per uid.
        assertTrue(plugin.areNotificationsEnabledForPackage(pkg));
        plugin.setNotificationsEnabledForPackage(pkg, false);
        assertFalse(plugin.areNotificationsEnabledForPackage(pkg));
        plugin.setNotificationsEnabledForPackage(pkg, 42, false);
        assertFalse(plugin.areNotificationsEnabledForPackage(pkg, 42));
        assertTrue(plugin.areNotificationsEnabledForPackage(pkg, 43));
    }

    @Test
    public void onlyRegisteredListenerGetsActiveNotifications() {
        plugin.enqueueNotification(pkg, 1, notification("a"), null);
        // A listener proxy over a bare Binder; the service matches listeners by asBinder, so this
        // same object is recognised once registered.
        INotificationListener listener = INotificationListener.Stub.asInterface(new Binder());
        // The stub service throws SecurityException for an unregistered listener, yet the test
        // expects null, so the proxy must turn that exception into a null result.
        assertNull(plugin.getActiveNotificationsFromListener(listener));

        plugin.registerListener(listener, new ComponentName(pkg, "Listener"), 0);
        assertEquals(1, plugin.getActiveNotificationsFromListener(listener).length);

        plugin.unregisterListener(listener, 0);
        assertNull(plugin.getActiveNotificationsFromListener(listener));
    }

    @Test
    public void notificationInfoOnlyForPostedId() {
        plugin.enqueueNotification(pkg, 1, notification("a"), null);
        // An info is expected only for an id the service has posted under that package.
        assertNotNull(plugin.getNotificationInfo(pkg, 1));
        assertNull(plugin.getNotificationInfo(pkg, 2));
    }

    @Test
    public void toastIsShownThenHidden() {
        final List<String> calls = new ArrayList<String>();
        ITransientNotification toast = new ITransientNotification.Stub() {
            @Override
            public void show(IBinder windowToken) {
                calls.add("show");
            }

            @Override
            public void hide() {
                calls.add("hide");
            }
        };
        // The stub shows a toast at once and hides it on cancel, so the recorded call order is the
        // whole check.
        plugin.enqueueToast(pkg, toast, 0);
        plugin.cancelToast(pkg, toast);
        assertEquals("[show, hide]", calls.toString());
    }
}
