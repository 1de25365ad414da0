/*
 * Keeps a line-based text file in the app's private file storage, named stock.log unless another
 * name is passed in. Callers can read all lines, overwrite the file, append one line, or drop
 * matching lines. write and append each add a trailing newline. removeLine reads the whole file,
 * rebuilds the content without the matching lines, and rewrites it through write. Read failures
 * are swallowed, so callers get an empty or partial result rather than an exception.
 */
package app.tracker;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class LogFile
{
    public String fileName =  "stock.log";

    public LogFile()
    {
    }

    public LogFile(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Drops every line equal to line, ignoring case, so "ABC" also removes "abc" and any
     * duplicates. A missing file is left untouched. Each call reads and rewrites the whole file.
     */
    public void removeLine(Context context, String line)
    {
        File log = context.getFileStreamPath(this.fileName);
        if(!log.exists())
            return;

        FileInputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader buffreader = null;
        String readString = "";

        try {
            fIn = context.openFileInput(this.fileName);
            isr = new InputStreamReader(fIn);
            buffreader = new BufferedReader(isr);

            String newContent  = "";
            while ((readString = buffreader.readLine()) != null) {
                if(!readString.equalsIgnoreCase(line))
                {
                    // Kept lines are joined with "\n". The final newline is trimmed before write
                    // so that write's own newline does not double it.
                    newContent = newContent+readString+"\n";
                }
            }

            // write adds the last line's newline itself.
            write(context, newContent.isEmpty() ? newContent : newContent.substring(0, newContent.length() - 1));
        } catch (Exception e) {

        }
        finally{
            try { if (fIn != null) fIn.close(); } catch (IOException e) {}
        }
    }

    /**
     * Returns each line without its terminator, in file order. A missing file gives an empty list.
     * A read error gives the lines collected before it.
     */
    public ArrayList<String> readLines(Context context)
    {

        ArrayList<String> lines = new ArrayList<>();


        File log = context.getFileStreamPath(this.fileName);
        if(!log.exists())
            return lines;

        FileInputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader buffreader = null;
        String readString = "";

        try {
            fIn = context.openFileInput(this.fileName);
            isr = new InputStreamReader(fIn);
            buffreader = new BufferedReader(isr);

            while ((readString = buffreader.readLine()) != null) {
                lines.add(readString);
            }
        } catch (Exception e) {

        }
        finally{
            try { if (fIn != null) fIn.close(); } catch (IOException e) {}
        }
        return lines;
    }

    /**
     * MODE_PRIVATE truncates the file, so data plus one newline becomes its whole content. Errors
     * are logged, not thrown.
     */
    public void write(Context context, String data)
    {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try{
            fOut = context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            osw.write(data+"\n");
            osw.flush();
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        finally{
            try { if (osw != null) osw.close(); if (fOut != null) fOut.close(); } catch (IOException e) {}
        }
    }
    /**
     * MODE_APPEND adds to the end of the file and creates it if absent, so each call adds data as
     * one newline-terminated line. Failures are silently ignored.
     */
    public void append(Context context, String data)
    {

        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try{
            fOut = context.openFileOutput(this.fileName, Context.MODE_APPEND);
            osw = new OutputStreamWriter(fOut);
            osw.write(data+"\n");
            osw.flush();

        } catch (Exception e) {

        }
        finally{
            try { if (osw != null) osw.close(); if (fOut != null) fOut.close(); } catch (IOException e) {}
        }

    }

}
