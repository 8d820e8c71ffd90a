// Stand-in for Braze's (Appboy's) NotificationSubscriptionType.
package com.appboy.enums;

public enum NotificationSubscriptionType { OPTED_IN, SUBSCRIBED, UNSUBSCRIBED }
