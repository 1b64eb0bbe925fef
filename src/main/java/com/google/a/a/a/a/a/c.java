package com.google.a.a.a.a.a;

import java.io.PrintWriter;

final class c extends b {
    @Override
    public void a(Throwable thrown, Throwable suppressed) {
    }

    @Override
    public void a(Throwable t) {
        t.printStackTrace();
    }

    @Override
    public void a(Throwable throwable, PrintWriter stream) {
        throwable.printStackTrace(stream);
    }
}
