/*
 * Tests the page-hit tracker. When a hit cannot be sent, its URL goes into a queue file of
 * "millisecond timestamp;;;url" lines; a visitor cookie file holds ids, counters and visit times.
 * PageCounter reads the cookie with loadCookie(), updates its counters and builds requestUrl with
 * prepareRequest(), and sends through SendTask. A successful send also resends the queued lines
 * and drops the old ones. The last test runs a local HTTPS server so that a send can succeed.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvelio.wkpharma.MainActivity;
import com.calvelio.wkpharma.MainApplication;
import com.facebook.react.JavaScriptSide;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Created fresh before each test and passed as the context to every LogFile and PageCounter.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls up to 500 times, about 10 seconds, idling the main looper between checks. The final
     * assertion turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launchTrackingWritesCookieAndQueuesTheHitItCouldNotSend() throws Exception {
        JavaScriptSide.call(((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager(),
                "IdfrTracking.launchTracking mysite 42");
        // LogFile without a name is the queue of unsent hits.
        LogFile stock = new LogFile();
        // The tracker's host is this machine for tests (src/test/hosts), where nothing answers.
        waitFor(() -> stock.readLines(activity).size() == 1);

        String[] cookie = new LogFile("cookie.txt").readLines(activity).get(0).split(";");
        // A full cookie has six fields: the visitor id comes first and the internal id last.
        assertEquals(6, cookie.length);
        String[] queued = stock.readLines(activity).get(0).split(";;;");
        assertTrue(queued[1].startsWith("https://www.wysistat.com/images/mysite/compteur.php?nom=mysite&"));
        assertTrue(queued[1].contains("&ParaPage=42&"));
        assertTrue(queued[1].contains("&id=" + cookie[0] + "&id_int=" + cookie[5] + "&compteur_mois=1&compteur_jour=1&deja_id=0&"));
        // The URL's timestamp is in seconds. Dividing the queued line's millisecond timestamp by
        // 1000 must give it.
        assertTrue(queued[1].endsWith("&timestamp=" + Long.parseLong(queued[0]) / 1000));

        // The next hit reads the cookie back: the same visitor, a repeat within 30 minutes.
        PageCounter counter = new PageCounter(activity, "mysite", "43");
        counter.loadCookie();
        counter.prepareRequest();
        // A second hit shortly after keeps both ids and the counters, and deja_id becomes 1.
        assertTrue(counter.requestUrl.contains("&id=" + cookie[0] + "&id_int=" + cookie[5] + "&compteur_mois=1&compteur_jour=1&deja_id=1&"));
    }

    @Test
    public void cookieOfFiveFieldsStartsWithTheInternalId() {
        // A five-field cookie has no visitor id: its fields are the internal id, then the day
        // count 3, the month count 7 and the last visit.
        new LogFile("cookie.txt").write(activity, "int;3;7;1000;900");
        PageCounter counter = new PageCounter(activity, "s", "p");
        counter.loadCookie();
        assertEquals("int", counter.visitorIdInt);
        assertEquals("", counter.visitorId);
        assertEquals(3, counter.dayCount);
        assertEquals(7, counter.monthCount);
        assertEquals("1000", counter.lastVisit);
    }

    @Test
    public void visitAfterHalfAnHourCountsAgainAndRenewsTheVisitorId() {
        long hourAgo = System.currentTimeMillis() - 3600000L;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(hourAgo);
        // The expected counts depend on whether an hour ago was the same day and month. This keeps
        // the test correct when it runs just after midnight or at the start of a month.
        boolean sameDay = then.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        boolean sameMonth = then.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);
        new LogFile("cookie.txt").write(activity, "visitor;3;7;" + hourAgo + ";" + hourAgo + ";int");
        PageCounter counter = new PageCounter(activity, "s", "p");
        counter.loadCookie();
        counter.prepareRequest();
        // Counting again adds one to the month count (7 → 8), or restarts it at 1 in a new month;
        // the day count does the same, 3 → 4.
        assertEquals(sameMonth ? 8 : 1, counter.monthCount);
        assertEquals(sameDay && sameMonth ? 4 : 1, counter.dayCount);
        assertTrue(!counter.visitorId.equals("visitor"));
        assertEquals("int", counter.visitorIdInt);
        assertEquals(0, counter.dejaId);
    }

    @Test
    public void failedSendIsNotQueuedPastFiveHundredLines() throws Exception {
        LogFile stock = new LogFile();
        stock.write(activity, String.join("\n", Collections.nCopies(500, "1;;;https://localhost:1/x")));
        PageCounter counter = new PageCounter(activity, "s", "p");
        // A null result stands for a failed send. With 500 lines already queued, the failed hit
        // must not be added.
        counter.new SendTask("https://localhost:1/new", "").onPostExecute(null);
        List<String> lines = stock.readLines(activity);
        assertTrue(lines.stream().noneMatch(line -> line.contains("/new")));
    }

    @Test
    public void removingAQueuedHitKeepsTheOtherLinesAsTheyWere() {
        LogFile stock = new LogFile();
        stock.write(activity, "1;;;a\n2;;;b\n3;;;c");
        // Only the exact matching line is removed; the others keep their order.
        stock.removeLine(activity, "2;;;b");
        assertEquals(List.of("1;;;a", "3;;;c"), stock.readLines(activity));
    }

    @Test
    public void successResendsTheQueueAndDropsWeekOldHits() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same test keystore supplies both the server's key and the client's trust, so the
        // client accepts the local certificate.
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default socket factory is swapped so that HttpsURLConnection trusts the local
        // server. The finally block restores it and stops the server even when the test fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            String base = "https://localhost:" + server.getAddress().getPort();
            long now = System.currentTimeMillis();
            LogFile stock = new LogFile();
            // One hit was queued a minute ago and one eight days ago. Only the newer one is within
            // a week and should be resent.
            stock.write(activity, (now - 60000) + ";;;" + base + "/queued?timestamp=1\n" + (now - 8 * 86400000L) + ";;;" + base + "/old?timestamp=1");
            PageCounter counter = new PageCounter(activity, "s", "p");
            counter.new SendTask(base + "/hit", "").execute();
            waitFor(() -> received.size() == 2 && stock.readLines(activity).stream().noneMatch(line -> line.contains(base)));
            // The new hit is sent first, then the queued one; the eight-day-old hit is removed and
            // never sent.
            assertEquals(List.of("POST /hit", "POST /queued"), received);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
    }
}
