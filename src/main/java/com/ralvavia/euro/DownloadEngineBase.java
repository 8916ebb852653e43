/*
 * Runs one conversion request as an AsyncTask. listener.OnStarted fires before the work, the
 * subclass's backgroundProcess runs off the UI thread, and its returned string is then sorted into
 * a success link or an error for the listener. The ERR_ strings are the codes subclasses return
 * for failures.
 */
package com.ralvavia.euro;

import android.content.Context;
import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloadEngineBase extends AsyncTask<Void, Integer, String> {

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;

    Track t;
    Context c;
    boolean isStreamRequest;
    DownloadListener listener;

    public static final String ERR_TOO_LONG = "ERR_TOO_LONG";
    public static final String ERR_MAX = "ERR_MAX";
    public static final String ERR_NET = "ERR_NET";
    public static final String ERR_RESP = "ERR_RESP";
    public static final String ERR_UNK = "ERR_UNK";

    public DownloadEngineBase(Track t, Context c, boolean isStreamRequest, DownloadListener listener) {
        super();
        this.t = t;
        this.c = c;
        this.isStreamRequest = isStreamRequest;
        this.listener = listener;
    }

    protected abstract int getEngineId();

    /**
     * Subclasses override this; the default null result is reported as ERR_UNK.
     */
    protected String backgroundProcess() {
        return null;
    }

    protected int getType() {
        return TYPE_AUDIO;
    }


    @Override
    protected void onPreExecute() {
        listener.OnStarted(t, isStreamRequest, getType());
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(Void... params) {
        return backgroundProcess();
    }

    @Override
    protected void onPostExecute(String result) {

        // a result that parses as a URL is a download link, anything else is an error code
        try {

            // The URL object only tests the string: error codes have no protocol and null also
            // throws MalformedURLException, so both go to OnError.
            new URL(result);
            listener.OnComplete(t, isStreamRequest, result, getType());

        } catch (MalformedURLException e) {

            // The engine id tells the listener which engine failed; null or empty results become
            // ERR_UNK.
            listener.OnError(t, isStreamRequest, getEngineId(), result != null && result.length() != 0 ? result : ERR_UNK, getType());
        }
        super.onPostExecute(result);
    }
}
