// Stand-in for Braze's (Appboy's) NewsfeedAction: a request to open the news feed.
package com.appboy.ui.actions;

public class NewsfeedAction {
}
