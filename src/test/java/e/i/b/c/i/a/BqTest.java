/*
 * Robolectric tests on bq, built with the application context, the main looper and two null
 * arguments. One test checks what o returns for a local, remote or null binder. The other checks F
 * against the features listed in v_2.
 */
package e.i.b.c.i.a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import e.i.b.c.a.m0;
import e.i.b.c.e.d_2;
import e.i.b.c.e.m.a1;

@RunWith(RobolectricTestRunner.class)
public class BqTest {
    private final bq client = new bq(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), null, null);

    @Test
    public void serviceInterfaceIsTheLocalOneOrWrapsTheRemoteBinder() {
        Binder local = new Binder();
        eq service = new eq(local);
        local.attachInterface(service, client.w());
        // A binder carrying an interface attached under w's descriptor gives back that same
        // object. Any other binder gives an object whose asBinder returns it, and null gives null.
        assertSame(service, client.o(local));
        Binder remote = new Binder();
        assertSame(remote, client.o(remote).asBinder());
        assertTrue(client.o(null) == null);
    }

    @Test
    public void bindingByFeatureNeedsAConnectedServiceWithTheCacheFeature() {
        // On a fresh client F is false. It stays false when v_2 lists only an unrelated feature,
        // and becomes true once v_2 lists m0.a's name and version.
        assertFalse(client.F());
        client.v_2 = new a1(new d_2[]{new d_2("other", 1)});
        assertFalse(client.F());
        client.v_2 = new a1(new d_2[]{new d_2(m0.a.name, m0.a.version)});
        assertTrue(client.F());
    }
}
