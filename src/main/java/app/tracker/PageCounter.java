/*
 * Records a page view by building a tracking request URL for a site and page, then sending it over
 * HTTPS on a background task. A visitor cookie is kept in cookie.txt, and failed requests are kept
 * in the default log file. prepareRequest reads the fields that loadCookie fills, so loadCookie
 * runs first. prepareRequest then updates the visit counters, rewrites the cookie and fills
 * requestUrl for SendTask. On failure SendTask stores its URL with a time. On success it resends
 * the first stored entry younger than a week, so a backlog drains one request per successful send.
 */
package app.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class PageCounter {
    public LogFile stockFile;
    public LogFile cookieFile;
    public Context context;
    public String url   = "";
    public String requestUrl   = "";
    public String site   = "";
    /**
     * These query values default to "0" and are URL-encoded inside prepareRequest before being
     * appended.
     */
    public String frameParam           = "0";
    public String wysistatParam        = "0";
    public String compteurExtranetParam= "0";
    public String pageParam            = "0";
    public String profilingParam       = "0";
    public String compteParam          = "0";
    public String roiParam             = "0";
    /**
     * Width in pixels of the system display, or 0 if it could not be read.
     */
    public int screenWidth = 0;
    /**
     * Set to 1 once a five- or six-field cookie line has been loaded, and sent as deja_cookie.
     */
    public int dejaCookie = 0;
    /**
     * visitorId identifies the current visit and is replaced after 30 idle minutes. visitorIdInt
     * is kept across visits once it is set.
     */
    public String visitorId = "";
    public String visitorIdInt = "";
    public int dayCount = 0;
    public int monthCount = 0;
    public int dejaId = 0;
    /**
     * Millisecond timestamps stored as strings. They stay empty until loaded from the cookie or
     * set by prepareRequest.
     */
    public String lastVisit = "";
    public String firstVisit = "";


    public PageCounter(Context context, String site, String page)
    {

        this.site   = site;
        this.pageParam = page;
        this.context    = context;
        this.url        = "https://www.wysistat.com/images/"+site+"/compteur.php";

        int W=0;
        try
        {
            // Resources.getSystem supplies display metrics without needing an activity context.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            W = metrics.widthPixels;
        }
        catch(Exception e)
        {
            Log.d("Wysistat", "Erreur taille \ufffdcran");
        }
        this.screenWidth = W;

        this.stockFile   = new LogFile();
        this.cookieFile  = new LogFile("cookie.txt");
    }

    /**
     * Reads only the first cookie line. The five-field form carries the kept id first. The
     * six-field form, which prepareRequest writes, is
     * visitorId;dayCount;monthCount;lastVisit;firstVisit;visitorIdInt. Any other field count
     * leaves the defaults in place. A non-numeric count throws NumberFormatException to the
     * caller.
     */
    public void loadCookie()
    {
        ArrayList<String> lines = this.cookieFile.readLines(this.context);
        Iterator<String> iterator = lines.iterator();
        if(iterator.hasNext())
        {
            String line = iterator.next();

            String[] cookie = line.split(";");
            if(cookie.length == 5)
            {
                this.dejaCookie = 1;
                this.visitorIdInt = cookie[0];
                this.dayCount = Integer.parseInt(cookie[1]);
                this.monthCount = Integer.parseInt(cookie[2]);
                this.lastVisit = cookie[3];
                this.firstVisit = cookie[4];
            }
            if(cookie.length == 6)
            {
                this.dejaCookie = 1;
                this.visitorIdInt = cookie[5];
                this.dayCount = Integer.parseInt(cookie[1]);
                this.monthCount = Integer.parseInt(cookie[2]);
                this.lastVisit = cookie[3];
                this.firstVisit = cookie[4];
                this.visitorId = cookie[0];
            }
        }
    }

    public void prepareRequest()
    {
        long timeStamp = System.currentTimeMillis();

        String time = String.valueOf(timeStamp);

        if(this.firstVisit == null || this.firstVisit.equalsIgnoreCase(""))
        {
            this.firstVisit = time;
        }

        boolean premierePage = false;
        // An empty lastVisit means no cookie was loaded. It defaults to now, and this page is
        // treated as the first one, which keeps dejaId at 0 below.
        if(this.lastVisit == null || this.lastVisit.equalsIgnoreCase(""))
        {
            this.lastVisit = time;
            premierePage = true;
        }

        if(this.visitorId == null || this.visitorId.equalsIgnoreCase(""))
        {
            // The id is a random double, an underscore and the current millis, for example "0.42_"
            // followed by the time.
            this.visitorId = Math.random()+"_"+time;
        }

        // visitorIdInt copies visitorId only when empty, so the 30-minute renewal below never
        // changes it.
        if(this.visitorIdInt == null || this.visitorIdInt.equalsIgnoreCase(""))
        {
            this.visitorIdInt = this.visitorId;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        int mois = cal.get(Calendar.MONTH);
        int jour = cal.get(Calendar.DAY_OF_MONTH);
        int annee = cal.get(Calendar.YEAR);
        int seconde = cal.get(Calendar.SECOND);
        int minute = cal.get(Calendar.MINUTE);


        // lastVisit must parse as a long. A malformed cookie value throws NumberFormatException
        // here.
        long lastVisitTimeStamp = Long.parseLong(this.lastVisit);
        // 3600000/2 is 1800000 ms, or 30 minutes.
        long dateNouvelleVisite = lastVisitTimeStamp+3600000/2;
        //30 minutes after last visit = creating new ID
        if(timeStamp > dateNouvelleVisite)
        {
            this.visitorId = Math.random()+"_"+time;
        }


        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(lastVisitTimeStamp);
        int moisPrec = cal2.get(Calendar.MONTH);
        int jourPrec = cal2.get(Calendar.DAY_OF_MONTH);


        if(annee == cal.get(Calendar.YEAR))
        {
            // A new visit in the same month bumps monthCount. dayCount is bumped on the same day
            // and restarts at 1 on another day. A repeat within 30 minutes sets dejaId, except on
            // the first page. A different month, or the same month of another year, resets both
            // counters and firstVisit.
            if(mois == moisPrec && annee == cal2.get(Calendar.YEAR)) //pareil mois
            {
                if(timeStamp > dateNouvelleVisite)
                {
                    this.monthCount++;
                    if(jour == jourPrec)
                    {
                        this.dayCount++;
                    }
                    else
                    {
                        this.dayCount = 1;
                    }
                }
                else
                {
                    // Example with a previous visit at 10:00 in the same month: a view at 10:20
                    // leaves the counters alone and sets dejaId to 1. A view at 10:45 on the same
                    // day raises monthCount from 3 to 4 and dayCount from 2 to 3.
                    if(!premierePage)
                    {
                        this.dejaId = 1;
                    }
                }
            }
            else //mois different
            {
                this.monthCount = 1;
                this.dayCount = 1;
                this.firstVisit = time;
            }
        }

        // A fresh cookie has zero counters, which are raised to 1 so the first visit counts once.
        if(this.dayCount == 0)
        {
            this.dayCount = 1;
        }

        if(this.monthCount == 0)
        {
            this.monthCount = 1;
        }



        // Whole days since firstVisit. The long division truncates before Math.round sees the
        // value, so 47 hours give 1.
        Long diff =  Long.parseLong(time) -  Long.parseLong(this.firstVisit);
        int diffDay = (int) Math.round((double) (diff / 86400000L));

        if(diffDay < 0)
        {
            diffDay = 0;
        }
        // The cookie follows the six-field order that loadCookie reads, with lastVisit set to now.
        // write overwrites the file, so cookie.txt always holds this single line.
        String cookie = "";

        cookie = cookie+this.visitorId + ";";
        cookie = cookie+this.dayCount + ";";
        cookie = cookie+this.monthCount + ";";
        cookie = cookie+time + ";";
        cookie = cookie+this.firstVisit + ";";
        cookie = cookie+this.visitorIdInt;
        this.cookieFile.write(this.context, cookie);

        try {
            // Encoding reassigns the fields, so a second prepareRequest call encodes them again:
            // "a b" becomes "a+b", then "a%2Bb".
            pageParam               = URLEncoder.encode(pageParam, "UTF-8");
            wysistatParam           = URLEncoder.encode(wysistatParam, "UTF-8");
            compteurExtranetParam   = URLEncoder.encode(compteurExtranetParam, "UTF-8");
            profilingParam          = URLEncoder.encode(profilingParam, "UTF-8");
            compteParam             = URLEncoder.encode(compteParam, "UTF-8");

            frameParam              = URLEncoder.encode(frameParam, "UTF-8");
            roiParam                = URLEncoder.encode(roiParam, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.requestUrl = this.url;
        this.requestUrl   = this.requestUrl + "?nom="+this.site;
        // Seconds and minutes are joined as text: second 5 and minute 42 give "542".
        this.requestUrl   = this.requestUrl + "&tps=" + seconde + minute;
        this.requestUrl   = this.requestUrl + "&ecran=" + this.screenWidth;
        this.requestUrl   = this.requestUrl + "&origine=";
        this.requestUrl   = this.requestUrl + "&origine_force=";
        this.requestUrl   = this.requestUrl + "&frame=" + this.frameParam;
        this.requestUrl   = this.requestUrl + "&ParaWysistat=" + this.wysistatParam;
        this.requestUrl   = this.requestUrl + "&CompteurExtranet=" + this.compteurExtranetParam;
        this.requestUrl   = this.requestUrl + "&ParaPage=" + this.pageParam;
        this.requestUrl   = this.requestUrl + "&ParaProfiling=" + this.profilingParam;
        this.requestUrl   = this.requestUrl + "&ParaCompte=" + this.compteParam;
        this.requestUrl   = this.requestUrl + "&ParaRoi=" + this.roiParam;
        this.requestUrl   = this.requestUrl + "&ojd_version=2";
        this.requestUrl   = this.requestUrl + "&cookie=1";
        this.requestUrl   = this.requestUrl + "&deja_cookie="+this.dejaCookie;
        this.requestUrl   = this.requestUrl + "&version="+3;
        this.requestUrl   = this.requestUrl + "&id="+this.visitorId;
        this.requestUrl   = this.requestUrl + "&id_int="+this.visitorIdInt;
        this.requestUrl   = this.requestUrl + "&compteur_mois="+this.monthCount;
        this.requestUrl   = this.requestUrl + "&compteur_jour="+this.dayCount;
        this.requestUrl   = this.requestUrl + "&deja_id="+this.dejaId;
        this.requestUrl   = this.requestUrl + "&vu_diff_jour="+diffDay;
        this.requestUrl   = this.requestUrl + "&vu_time_prec="+this.firstVisit;
        this.requestUrl   = this.requestUrl + "&page_js="+"http://www.mobile-wysistat.com";
    }

    /**
     * POSTs an empty body to url, with all parameters in its query string. timestamp is empty for
     * a fresh request and holds the stored millis for a resend.
     */
    public class SendTask extends AsyncTask< Void, Void, String >
    {
        public String url = "";
        public String timestamp = "";
        public SendTask(String url, String timestamp)
        {
            this.url = url;
            this.timestamp = timestamp;
        }
        @Override
        public String doInBackground(Void...dummy)
        {
            String data = "";
            try {
                URL url = new URL(this.url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("Referer","http://www.mobile-wysistat.com");
                conn.setRequestMethod("POST");
                // Required before getOutputStream by the HttpURLConnection contract.
                conn.setDoOutput(true);


                Log.d("BANANA", "Envoie de la requete");
                // Nothing is written before close, so the request body stays empty.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.flush();
                writer.close();

                // Any status reaches data = "1", so only an exception makes the result null and
                // counts as failure.
                int responseCode=conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK)
                {

                    String line;
                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line=br.readLine()) != null)
                    {
                        data+=line;
                    }
                }

                Log.e("BANANA", data);

                conn.disconnect();
                data = "1";
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("BANANA", e.toString());
                return null;
            }
            return(data);
        }
        @Override
        public void onPostExecute(String result)
        {
            if(result == null)
            {
                Log.d("Wysistat : envoie data", "FAIL");
                try
                {
                    long time = System.currentTimeMillis();
                    // A resend keeps its original time, so its one-week age keeps counting from
                    // the first failure.
                    if(!this.timestamp.equalsIgnoreCase(""))
                    {
                        time = Long.parseLong(this.timestamp);
                    }
                    String data = this.url;

                    // The seconds timestamp is added only once, so a resend that fails again is
                    // not tagged twice. Example: 12345678 ms gives timestamp=12345.
                    if(!data.contains("timestamp="))
                    {
                        data = data + "&timestamp="+Math.round((double) (time/1000));
                    }

                    // The store is capped below 500 lines, and further failures are dropped. The
                    // check reads the whole file each time.
                    if(PageCounter.this.stockFile.readLines(PageCounter.this.context).size() < 500)
                    {
                        // Each stored line has the form millis;;;url, which is split back on ";;;"
                        // below.
                        PageCounter.this.stockFile.append(PageCounter.this.context, String.valueOf(time)+";;;"+data);
                        Log.d("Wysistat : sauvegarde", String.valueOf(time)+";;;"+data);
                    }
                    else
                    {
                        Log.d("Wysistat : sauvegarde", "Limite atteinte");
                    }

                }catch (Exception e){

                }
            }
            else
            {
                Log.d("Wysistat : Envoie data","OK");
                // Resend the first stored request that is younger than a week
                try{
                    long time = System.currentTimeMillis();

                    ArrayList<String> lines = PageCounter.this.stockFile.readLines(PageCounter.this.context);
                    Iterator<String>iterator = lines.iterator();
                    boolean en_cours = true;
                    // Each visited line is removed before it is checked, so entries a week old or
                    // older and malformed entries are discarded on the way. The loop stops after
                    // the first fresh entry is resent, and that send's success then triggers the
                    // next one. The iterator walks a list read once, so these removals do not
                    // disturb it.
                    while(iterator.hasNext() && en_cours == true)
                    {
                        String line = iterator.next();
                        String[] pair = line.split(";;;");
                        PageCounter.this.stockFile.removeLine(PageCounter.this.context, line);
                        if(pair.length == 2)
                        {
                            // 604800000 ms is 7 days.
                            long age = time - Long.parseLong(pair[0]);
                            if(age < 604800000)
                            {
                                new SendTask(pair[1], pair[0]).execute();
                                en_cours = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("Wysistat", "Erreur sendStock");
                    e.printStackTrace();
                }
            }
        }
    }

}
