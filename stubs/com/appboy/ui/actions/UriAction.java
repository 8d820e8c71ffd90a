// Stand-in for Braze's (Appboy's) UriAction: a link a message or push opens.
package com.appboy.ui.actions;

import android.net.Uri;

public class UriAction {
    private final Uri mUri;

    public UriAction(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
