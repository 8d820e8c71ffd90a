// Stand-in for Braze's (Appboy's) TwitterUser: the profile fields it was made with.
package com.appboy.models.outgoing;

public class TwitterUser {
    private final String mText;

    public TwitterUser(Integer id, String screenName, String name, String description, Integer followersCount,
                       Integer friendsCount, Integer statusesCount, String profileImageUrl) {
        // Drops description and profile image URL, which Braze's class keeps.
        mText = "TwitterUser{id=" + id + ", screenName=" + screenName + ", name=" + name
                + ", followers=" + followersCount + ", friends=" + friendsCount + ", statuses=" + statusesCount + "}";
    }

    @Override
    public String toString() {
        return mText;
    }
}
