// Stand-in for Firebase Dynamic Links: short links resolve to the deep links the caller registered
// with addLink; an intent without data gives no link; any other link fails.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private final Map<Uri, Uri> mLinks = new ConcurrentHashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public void addLink(Uri shortLink, Uri deepLink) {
        mLinks.put(shortLink, deepLink);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return intent.getData() == null ? Tasks.forResult(null) : getDynamicLink(intent.getData());
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Uri link) {
        Uri deepLink = mLinks.get(link);
        return deepLink != null ? Tasks.forResult(new PendingDynamicLinkData(deepLink))
                : Tasks.forException(new IllegalArgumentException("Not a dynamic link: " + link));
    }
}
