// Stand-in for Braze's (Appboy's) FacebookUser: the profile fields it was made with.
package com.appboy.models.outgoing;

import com.appboy.enums.Gender;

import java.util.Collection;

public class FacebookUser {
    private final String mText;

    public FacebookUser(String id, String firstName, String lastName, String email, String bio, String cityName,
                        Gender gender, Integer numberOfFriends, Collection<String> likes, String birthday) {
        // Drops bio, city, friend count and likes, which Braze's class keeps.
        mText = "FacebookUser{id=" + id + ", name=" + firstName + " " + lastName + ", email=" + email
                + ", gender=" + gender + ", birthday=" + birthday + "}";
    }

    @Override
    public String toString() {
        return mText;
    }
}
