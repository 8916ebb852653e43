/*
 * Fetches a conversion link with one GET request to a remote service, passing the track's URL
 * field, and returns the link field of the first JSON object in the array reply.
 */
package com.ralvavia.euro;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

//youtubeinmp3
public class DownloadEngine03 extends DownloadEngineBase {

    private static final int ENGINE_ID = 2;

    public DownloadEngine03(Track t, Context c, boolean isStreamRequest, DownloadListener listener) {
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
            String response = new Request().GetResponse("http://youtubeinmp3.com/fetch/?api=advanced&format=JSON&video=" + t.youtubeURL, 3000, 3000);
            // A null reply maps to ERR_RESP; a reply that is not a JSON array, or that lacks link,
            // also ends as ERR_RESP through the JSONException handler.
            if (response != null) {
                JSONArray obj = new JSONArray(response);
                res = obj.getJSONObject(0).getString("link");
            } else {
                Log.e("Invalid response..", response != null && response.length() > 0 ? response : "null or empty");
                res = ERR_RESP;
            }

        } catch (Request.MaxRetriesException e) {
            e.printStackTrace();
            res = ERR_MAX;
        } catch (JSONException e) {
            e.printStackTrace();
            res = ERR_RESP;
        } catch (Exception e) {
            // Other exceptions leave res null, which the base class reports as ERR_UNK.
            e.printStackTrace();
        }
        return res;
    }
}
