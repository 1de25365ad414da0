// Stand-in for the Google ads SDK (not available here): the cache service's interface over a
// binder, local or remote.
package e.i.b.c.i.a;

import android.os.IBinder;
import android.os.IInterface;

public class eq implements IInterface {
    public final IBinder binder;

    public eq(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
