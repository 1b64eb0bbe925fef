package com.google.a.a.a.a.a;

import android.os.Build;

/**
 * Prints a throwable's stack trace through d where addSuppressed exists (API 19 on), else c.
 */
public final class a {
    private static final b a = Build.VERSION.SDK_INT >= 19 ? new d() : new c();

    public static void a(Throwable th) {
        a.a(th);
    }
}
