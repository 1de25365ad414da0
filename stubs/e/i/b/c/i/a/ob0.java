// Stand-in for the Google ads SDK (not available here): the context its clients are built on.
package e.i.b.c.i.a;

import android.content.Context;

public final class ob0 {
    public static Context a(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
