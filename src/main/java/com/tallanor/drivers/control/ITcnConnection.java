/*
 * Declares callbacks for a bound service connecting, which delivers its binder, and disconnecting,
 * identified by component name.
 */
package com.tallanor.drivers.control;

import android.content.ComponentName;
import android.os.IBinder;

public interface ITcnConnection {
    public abstract void onServiceConnected(ComponentName name, IBinder service);
    public abstract void onServiceDisconnected(ComponentName name);
}
