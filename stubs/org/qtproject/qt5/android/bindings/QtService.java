// Stand-in for Qt for Android's host service, which no reachable registry serves. It only lets
// ServiceApp run: Qt's own start-up of the native side is not rebuilt here.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
