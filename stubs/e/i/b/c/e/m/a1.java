// Stand-in for Google Play services (not available here): what a connected service reports,
// p being the features it offers.
package e.i.b.c.e.m;

import e.i.b.c.e.d_2;

public class a1 {
    public final d_2[] p;

    public a1(d_2[] features) {
        this.p = features;
    }
}
