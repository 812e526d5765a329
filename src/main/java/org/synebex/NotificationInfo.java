package org.synebex;

/**
 * What the notification manager knows of a posted notification, as getNotificationInfo hands it
 * back.
 */
public class NotificationInfo {
}
