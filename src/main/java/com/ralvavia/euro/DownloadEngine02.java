/*
 * Asks a remote conversion service to convert the track's video id at quality 320, then turns the
 * service's reply into a direct file link. When the first reply is not ready, it polls a progress
 * endpoint once a second and forwards progress through publishProgress, which reaches the listener
 * via onProgressUpdate. The string returned to the base class is a link, an error code or message,
 * or null.
 */
package com.ralvavia.euro;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//youtubemp3pro
public class DownloadEngine02 extends DownloadEngineBase {

    private static final int ENGINE_ID = 1;

    public DownloadEngine02(Track t, Context c, boolean isStreamRequest, DownloadListener listener) {
        super(t, c, isStreamRequest, listener);
    }

    @Override
    protected int getEngineId() {
        return ENGINE_ID;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Runs on the UI thread for each publishProgress call and passes the first value to the
        // listener together with this engine's request flags.
        listener.onConvertingProgressChanges(t, isStreamRequest, values[0], getType());
        super.onProgressUpdate(values);
    }

    @Override
    protected String backgroundProcess() {
        String res = null;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", t.videoId));
        nameValuePairs.add(new BasicNameValuePair("quality", "320"));
        try {
            String response = new Request().Post("http://www.youtubemp3pro.com/api/request.php", 40000, 40000, nameValuePairs);

            Log.e("RESP", response + "..");
            JSONObject o = new JSONObject(response);
            String status = o.getString("status");
            if (status.equals("ok")) {
                String ready = o.getString("ready");
                // type comes only from this first reply and is not refreshed while polling, so the
                // same progress branch is taken on every poll.
                String type = o.getString("type");
                if (ready.equals("1")) {
                    return getDownloadLink(o.getString("downloadUrl"));
                } else {

                    // poll the conversion state once a second until it is ready
                    while (!ready.equals("1")) {
                        Thread.sleep(1000l);

                        response = new Request().Post("http://www.youtubemp3pro.com/api/get_progress.php", 10000, 10000, nameValuePairs);
                        JSONObject j = new JSONObject(response);

                        // The progress reply gives ready as a number; it is turned into a string
                        // so the loop test against "1" still works.
                        ready = String.valueOf(j.getInt("ready"));
                        if (ready.equals("1")) {

                            // The link comes with the reply that reports the file ready.
                            return getDownloadLink(j.getString("downloadUrl"));
                        } else if (type.toLowerCase(Locale.ENGLISH).equals("downloading")) {

                            int progress = j.getInt("progress");
                            publishProgress(progress);

                        } else if (type.toLowerCase(Locale.ENGLISH).equals("convert")) {
                            int progress = j.getInt("progress");
                            publishProgress(progress);
                        }
                    }
                }
            } else if (status.equals("error")) {

                // Any status other than ok or error falls through and returns null, which the base
                // class reports as ERR_UNK.
                return o.has("message") ? o.getString("message") : ERR_RESP;
            }

        } catch (Request.MaxRetriesException e) {
            e.printStackTrace();
            res = ERR_MAX;
        } catch (JSONException e) {
            e.printStackTrace();
            res = ERR_RESP;
        } catch (Exception e) {
            // Any other exception leaves res null, which the base class turns into ERR_UNK.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fetches the page at the given address and returns the href of the first anchor that contains
     * download.php. If no anchor matches it returns null, and if retries run out it returns
     * ERR_MAX.
     */
    private String getDownloadLink(String URL) {

        try {
            Document doc = Jsoup.parse(new Request().GetResponse(URL, 10000, 10000));
            Elements resultLinks = doc.select("a");
            for (Element e : resultLinks) {
                String s = e.attr("href");
                if (s.contains("download.php")) {
                    return s;
                }
            }
            return null;
        } catch (Request.MaxRetriesException e) {
            return ERR_MAX;
        }
    }
}
