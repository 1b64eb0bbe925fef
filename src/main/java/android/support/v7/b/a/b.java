package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    private static final ThreadLocal a_3 = new ThreadLocal();
    private static final WeakHashMap b = new WeakHashMap(0);
    private static final Object c = new Object();

    public static ColorStateList a(Context context, int colorRes) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(colorRes);
        }
        ColorStateList cached = d(context, colorRes);
        if (cached != null) {
            return cached;
        }
        ColorStateList csl = c(context, colorRes);
        if (csl != null) {
            a(context, colorRes, csl);
            return csl;
        }
        return ContextCompat.getColorStateList(context, colorRes);
    }

    public static Drawable b(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList c(Context context, int resId) {
        ColorStateList colorStateList = null;
        if (!e(context, resId)) {
            Resources r = context.getResources();
            XmlResourceParser xml = r.getXml(resId);
            try {
                colorStateList = ColorStateListInflaterCompat.createFromXml(r, xml, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                xml.close();
            }
        }
        return colorStateList;
    }

    private static ColorStateList d(Context context, int resId) {
        ColorStateList colorStateList = null;
        synchronized (c) {
            SparseArray<c> entries = (SparseArray) b.get(context);
            if (entries != null && entries.size() > 0) {
                c entry = (c) entries.get(resId);
                if (entry != null) {
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        colorStateList = entry.a;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
        }
        return colorStateList;
    }

    private static void a(Context context, int resId, ColorStateList tintList) {
        synchronized (c) {
            SparseArray<c> entries = (SparseArray) b.get(context);
            if (entries == null) {
                entries = new SparseArray();
                b.put(context, entries);
            }
            entries.append(resId, new c(tintList, context.getResources().getConfiguration()));
        }
    }

    // Color types (#argb, #rgb, #aarrggbb, #rrggbb) are plain colors, not inflatable lists
    private static boolean e(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = a();
        r.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    private static TypedValue a() {
        TypedValue tv = (TypedValue) a_3.get();
        if (tv != null) {
            return tv;
        }
        tv = new TypedValue();
        a_3.set(tv);
        return tv;
    }
}
