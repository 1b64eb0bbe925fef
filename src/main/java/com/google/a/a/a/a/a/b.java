package com.google.a.a.a.a.a;

import java.io.PrintWriter;

abstract class b {
    protected static final Throwable[] a = new Throwable[0];

    public abstract void a(Throwable th);

    public abstract void a(Throwable th, PrintWriter printWriter);

    public abstract void a(Throwable th, Throwable th2);
}
