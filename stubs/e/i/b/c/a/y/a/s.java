// Stand-in for the Google ads SDK's client singleton (not available here): d.c is its flag store,
// and c.a(flag) gives a flag's current value.
package e.i.b.c.a.y.a;

import e.i.b.c.i.a.xu;

public final class s {
    public static final s d = new s();

    public final Flags c = new Flags();

    public static final class Flags {
        public Object a(xu flag) {
            return flag.value;
        }
    }
}
