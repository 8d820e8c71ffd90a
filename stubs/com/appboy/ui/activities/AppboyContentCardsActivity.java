// Stand-in for Braze's (Appboy's) AppboyContentCardsActivity: the content cards screen.
package com.appboy.ui.activities;

import android.app.Activity;

public class AppboyContentCardsActivity extends Activity {
}
