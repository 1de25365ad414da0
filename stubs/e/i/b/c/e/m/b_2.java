// Stand-in for Google Play services' base client (not available here): the callback types that
// an ads service client is built with.
package e.i.b.c.e.m;

public class b_2 {
    /** Told when the client connects. */
    public interface a {
    }

    /** Told when the client cannot connect. */
    public interface b_3 {
    }
}
