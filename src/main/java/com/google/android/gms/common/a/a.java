package com.google.android.gms.common.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.util.ClientLibraryUtils;

import java.util.Collections;
import java.util.List;

public final class a {
    private static volatile a b_3;
    private static final Object a = new Object();
    private static boolean c = false;
    private final List d = Collections.EMPTY_LIST;
    private final List e = Collections.EMPTY_LIST;
    private final List f = Collections.EMPTY_LIST;
    private final List g = Collections.EMPTY_LIST;

    private a() {
    }

    public static a a() {
        if (b_3 == null) {
            synchronized (a) {
                if (b_3 == null) {
                    b_3 = new a();
                }
            }
        }
        return b_3;
    }

    public final boolean a(Context context, Intent intent, ServiceConnection conn, int flags) {
        return a(context, context.getClass().getName(), intent, conn, flags);
    }

    public final boolean a(Context context, String componentName, Intent intent, ServiceConnection conn, int flags) {
        boolean stopped;
        ComponentName component = intent.getComponent();
        if (component == null) {
            stopped = false;
        } else {
            stopped = ClientLibraryUtils.zzc(context, component.getPackageName());
        }
        if (stopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        return context.bindService(intent, conn, flags);
    }
}
