/*
 * Supplies the strings and proxy conversion for a binder connection to a cache service: the
 * interface descriptor, the action string, turning an IBinder into an eq, and the required feature
 * list, plus a check that a flag is on and the connection's features match.
 */
package e.i.b.c.i.a;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class bq extends e.i.b.c.a.y.f_2 {
    public bq(Context context, Looper looper, e.i.b.c.e.m.b_2.a callbacks, e.i.b.c.e.m.b_2.b_3 failedListener) {
        super(ob0.a(context), looper, 123, callbacks, failedListener);
    }

    // True when the flag is on and the connected service offers the required feature.
    public final boolean F() {
        e.i.b.c.e.m.a1 connectionInfo = this.v_2;
        // With no connection info, q receives a null feature array.
        e.i.b.c.e.d_2[] features = connectionInfo == null ? null : connectionInfo.p;
        // The flag is checked first, so q is not called when the flag is off.
        return (Boolean) e.i.b.c.a.y.a.s.d.c.a(xu.v1) && e.i.b.c.a.c0.a.v.q(features, e.i.b.c.a.m0.a);
    }

    @Override
    public final String w() {
        return "com.google.android.gms.ads.internal.cache.ICacheService";
    }

    @Override
    public final IInterface o(IBinder binder) {
        if (binder == null)
            return null;

        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.cache.ICacheService");
        // An eq object from the same process is returned as is; otherwise the binder is wrapped in
        // a new eq.
        return (localInterface instanceof eq) ? (eq) localInterface : new eq(binder);
    }

    @Override
    public final String x() {
        return "com.google.android.gms.ads.service.CACHE";
    }

    @Override
    public final e.i.b.c.e.d_2[] r() {
        return e.i.b.c.a.m0.b;
    }
}
