// Stand-in for the Google ads SDK's flags (not available here); v1 turns on binding the cache
// service by feature.
package e.i.b.c.i.a;

public final class xu {
    public static final xu v1 = new xu(Boolean.TRUE);

    public Object value;

    public xu(Object value) {
        this.value = value;
    }
}
