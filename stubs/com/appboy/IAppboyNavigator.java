// Stand-in for Braze's (Appboy's) IAppboyNavigator: opens news feed and URI actions.
package com.appboy;

import android.content.Context;

import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;

public interface IAppboyNavigator {
    void gotoNewsFeed(Context context, NewsfeedAction action);

    void gotoUri(Context context, UriAction action);
}
