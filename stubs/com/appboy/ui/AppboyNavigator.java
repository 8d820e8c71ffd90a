// Stand-in for Braze's (Appboy's) AppboyNavigator: holds the app's navigator; a URI action opens
// its link with a VIEW intent; this stand-in has no news feed screen, so that action is only logged.
package com.appboy.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appboy.IAppboyNavigator;
import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;

public class AppboyNavigator {
    private static IAppboyNavigator sNavigator;

    public static void setAppboyNavigator(IAppboyNavigator navigator) {
        sNavigator = navigator;
    }

    public static IAppboyNavigator getAppboyNavigator() {
        return sNavigator;
    }

    public static void executeNewsFeedAction(Context context, NewsfeedAction action) {
        Log.i("Appboy", "news feed requested");
    }

    public static void executeUriAction(Context context, UriAction action) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, action.getUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
