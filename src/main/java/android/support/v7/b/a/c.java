package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/**
 * A cached colour state list with the configuration it was inflated for.
 */
final class c {
    final ColorStateList a;
    final Configuration b;

    c(ColorStateList list, Configuration configuration) {
        a = list;
        b = configuration;
    }
}
