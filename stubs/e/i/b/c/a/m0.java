// Stand-in for the Google ads SDK's feature list (not available here): a is the cache service's
// feature, b the features an ads client asks for.
package e.i.b.c.a;

import e.i.b.c.e.d_2;

public final class m0 {
    public static final d_2 a = new d_2("ads_cache_bind_by_feature", 1);
    public static final d_2[] b = {a};
}
