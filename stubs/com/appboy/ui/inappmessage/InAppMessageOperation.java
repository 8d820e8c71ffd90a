// Stand-in for Braze's (Appboy's) InAppMessageOperation: what to do with a message about to show.
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation { DISPLAY_NOW, DISPLAY_LATER, DISCARD }
