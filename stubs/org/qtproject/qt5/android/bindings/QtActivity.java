// Stand-in for Qt for Android's host activity, which no reachable registry serves. It only lets
// ActivityApp run: Qt's own start-up of the native side is not rebuilt here.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
