// Stand-in for the Google ads SDK's service client base (not available here). It keeps what the
// client was built with; v_2 holds the connection info once a service has connected, and stays
// null until then.
package e.i.b.c.a.y;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import e.i.b.c.e.d_2;
import e.i.b.c.e.m.a1;
import e.i.b.c.e.m.b_2;

public abstract class f_2 {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final b_2.a callbacks;
    public final b_2.b_3 failedListener;
    public a1 v_2;

    public f_2(Context context, Looper looper, int serviceId, b_2.a callbacks, b_2.b_3 failedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** The service interface's descriptor. */
    public abstract String w();

    /** The service interface over a bound binder. */
    public abstract IInterface o(IBinder binder);

    /** The intent action that starts the service. */
    public abstract String x();

    /** The features this client asks of the service. */
    public abstract d_2[] r();
}
