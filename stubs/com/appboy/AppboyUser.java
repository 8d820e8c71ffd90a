// Stand-in for Braze's (Appboy's) AppboyUser: keeps each attribute, alias and event it was given.
package com.appboy;

import com.appboy.enums.Month;
import com.appboy.enums.NotificationSubscriptionType;
import com.appboy.models.outgoing.FacebookUser;
import com.appboy.models.outgoing.TwitterUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppboyUser {
    private final String mUserId;
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();
    private final List<String> mEvents = new ArrayList<>();

    AppboyUser(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /** Every attribute set so far, under its key ("alias:label" for aliases). */
    public synchronized Map<String, Object> getAttributes() {
        return new LinkedHashMap<>(mAttributes);
    }

    /** Events and purchases in the order they were logged. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(mEvents);
    }

    synchronized void record(String event) {
        mEvents.add(event);
    }

    /**
     * Stores any key and value, null included, and always reports success; Braze checks keys and
     * values and can return false.
     */
    private synchronized boolean put(String key, Object value) {
        mAttributes.put(key, value);
        return true;
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return put(key, value);
    }

    public boolean setCustomUserAttribute(String key, double value) {
        return put(key, value);
    }

    public boolean setCustomUserAttribute(String key, long value) {
        return put(key, value);
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return put(key, value);
    }

    public boolean setCustomAttributeArray(String key, String[] values) {
        return put(key, values == null ? null : Arrays.asList(values));
    }

    public boolean setLanguage(String language) {
        return put("language", language);
    }

    public boolean setDateOfBirth(int year, Month month, int day) {
        return put("dateOfBirth", String.format("%04d-%02d-%02d", year, month.ordinal() + 1, day));
    }

    public boolean addAlias(String alias, String label) {
        return put("alias:" + label, alias);
    }

    public boolean setEmail(String email) {
        return put("email", email);
    }

    public boolean setEmailNotificationSubscriptionType(NotificationSubscriptionType type) {
        return put("emailSubscription", type);
    }

    public boolean setPushNotificationSubscriptionType(NotificationSubscriptionType type) {
        return put("pushSubscription", type);
    }

    public void setFacebookData(FacebookUser user) {
        put("facebook", user);
    }

    public void setTwitterData(TwitterUser user) {
        put("twitter", user);
    }
}
