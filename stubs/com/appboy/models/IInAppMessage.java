// Stand-in for Braze's (Appboy's) IInAppMessage: a message's text and extras.
package com.appboy.models;

import java.util.Map;

public interface IInAppMessage {
    String getMessage();

    Map<String, String> getExtras();
}
