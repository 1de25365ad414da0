// Stand-in for Google Play services (not available here): a named, versioned service feature.
package e.i.b.c.e;

public class d_2 {
    public final String name;
    public final long version;

    public d_2(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
