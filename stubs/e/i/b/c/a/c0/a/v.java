// Stand-in for the Google ads SDK's feature check (not available here).
package e.i.b.c.a.c0.a;

import e.i.b.c.e.d_2;

public final class v {
    /** True when available holds a feature of the required name, at its version or later. */
    public static boolean q(d_2[] available, d_2 required) {
        if (available == null) {
            return false;
        }
        for (d_2 feature : available) {
            if (feature.name.equals(required.name) && feature.version >= required.version) {
                return true;
            }
        }
        return false;
    }
}
