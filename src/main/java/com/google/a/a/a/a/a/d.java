package com.google.a.a.a.a.a;

import java.io.PrintWriter;

final class d extends b {
    @Override
    public void a(Throwable throwable, Throwable suppressed) {
        throwable.addSuppressed(suppressed);
    }

    @Override
    public void a(Throwable throwable) {
        throwable.printStackTrace();
    }

    @Override
    public void a(Throwable throwable, PrintWriter stream) {
        throwable.printStackTrace(stream);
    }
}
