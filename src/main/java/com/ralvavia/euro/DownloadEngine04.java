/*
 * Drives a remote converter through pipe-separated text replies. It posts the track's URL to a
 * check endpoint and starts the conversion on a grabber endpoint when asked to. It then polls the
 * check endpoint every second while the reply starts with OKCHECK and builds the file link from an
 * OKCONVERT reply. Each request goes through httpRunPost. Any failure along the way, including a
 * null reply, ends in ERR_RESP or null, which the base class reports as an error.
 */
package com.ralvavia.euro;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//ytconv
public class DownloadEngine04 extends DownloadEngineBase {

    private static final int ENGINE_ID = 3;

    public DownloadEngine04(Track t, Context c, boolean isStreamRequest, DownloadListener listener) {
        super(t, c, isStreamRequest, listener);
    }

    @Override
    protected int getEngineId() {
        return ENGINE_ID;
    }

    @Override
    protected String backgroundProcess() {
        String res = null;
        try {


            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("url", "http://" + t.youtubeURL));
            postData.add(new BasicNameValuePair("hq", "0"));
            String convertResult = httpRunPost("http://www.ytconv.net/check.php", postData);
            Log.e("FIRSTRESULT:", convertResult);
            if (convertResult.startsWith("OKCHECK")) {
                // Skips the first field and captures the next four; for a reply OKCHECK|a|b|c|d|
                // the grabber gets v=a, t=b, title=c, hq=d.
                Pattern pLink = Pattern.compile("[^|]*[|]([^|]*)[|]([^|]*)[|]([^|]*)[|]([^|]*)[|]");
                Matcher mLink = pLink.matcher(convertResult);
                if (mLink.find()) {
                    ArrayList<NameValuePair> postDataStart = new ArrayList<NameValuePair>();
                    postDataStart.add(new BasicNameValuePair("v", mLink.group(1)));
                    postDataStart.add(new BasicNameValuePair("t", mLink.group(2)));
                    postDataStart.add(new BasicNameValuePair("title", mLink.group(3)));
                    postDataStart.add(new BasicNameValuePair("hq", mLink.group(4)));
                    String convertResultStart = httpRunPost("http://ytconv.net/grabber.php", postDataStart);

                    // The conversion has only started if the grabber replies OKLOAD; anything else
                    // stops with ERR_RESP.
                    if (!convertResultStart.startsWith("OKLOAD")) {
                        return ERR_RESP;
                    }
                } else {
                    return ERR_RESP;
                }
            }

            // Polling continues until the reply no longer starts with OKCHECK, with no upper bound
            // on the number of polls.
            while (convertResult.startsWith("OKCHECK")) {
                Thread.sleep(1000l);
                convertResult = httpRunPost("http://www.ytconv.net/check.php", postData);
                Log.e("RE", convertResult);
            }

            if (convertResult.startsWith("OKCONVERT")) {

                // Takes the fourth field: for OKCONVERT|x|y|z| the link becomes the site address
                // followed by z.
                Pattern pLink = Pattern.compile("[^|]*[|][^|]*[|][^|]*[|]([^|]*)[|]");
                Matcher mLink = pLink.matcher(convertResult);
                if (mLink.find())
                    return "http://www.ytconv.net/" + mLink.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Builds a new client for each call and sends a fixed desktop browser User-Agent. It
     * form-encodes data when data is not null and returns the response body as a string, or null
     * if anything throws.
     */
    public String httpRunPost(String url, List<NameValuePair> data) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        String res = null;
        httppost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36");

        try {
            if (data != null) {
                httppost.setEntity(new UrlEncodedFormEntity(data));
            }
            HttpResponse response = httpclient.execute(httppost);
            res = EntityUtils.toString(response.getEntity());
            // Each post has its own client, so its connection is closed here.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }

}
