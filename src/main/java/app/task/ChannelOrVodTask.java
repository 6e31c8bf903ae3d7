/*
 * Fetches a stream description for either a video-on-demand item or a live channel and passes the
 * parsed StreamInfo to deliverResult. start() runs a ChannelLoader. The loader may show a progress
 * dialog, then picks the API call from type on the background thread and parses the JSON body with
 * ChannelParser. Unless the task was cancelled, it delivers the result. On failure the result is
 * null and message holds a user-facing string.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.model2.StreamInfo;
import app.iptv.parser.ChannelParser;
import app.proxy.AppUtils;

import ott.iptv_gen2.stb.R;

public class ChannelOrVodTask extends BaseTask {
    /**
     * Must be non-null, since doInBackground calls equals on it. Only the exact strings "vod" and
     * "channel" send a request; any other value gives a null result with the not_resp message.
     */
    private String type;
    private boolean showProgress;

    public ChannelOrVodTask(Activity activity, Logger logger, Map<String, String> params, String type, boolean showProgress) {
        listener = logger;
        this.activity = activity;
        this.params = params;
        this.type = type;
        this.showProgress = showProgress;
    }

    @Override
    public void start() {
        ChannelLoader loader = new ChannelLoader();
        execute(loader);
    }

    private class ChannelLoader extends AsyncTask<Object, HttpResponse, Object> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same fixed flag is read again in onPostExecute, so a dialog shown here is the
            // one dismissed there.
            if (showProgress) {
                AppUtils.showProgressDialog(activity);
            }
        }

        private StreamInfo parseResponse(Api.Response response) {

            StreamInfo parsedResult = null;
            // Cancellation is checked here as well as before the request, so a task cancelled
            // while waiting on the network reports no response instead of parsing the body.
            if ((response == null) || ChannelOrVodTask.this.isCancelled() || !response.isOk()) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                if (reader != null) {
                    parsedResult = ChannelParser.parse(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Api.Response response = null;
            if (!ChannelOrVodTask.this.isCancelled()) {
                if (type.equals("vod")) {
                    response = Api.vodGetUrl(params);
                } else if (type.equals("channel")) {
                    response = Api.getUrl(params);
                }
            }
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            // Dismissal does not depend on cancellation, so the dialog is closed even when the
            // result is withheld below.
            if (showProgress) {
                AppUtils.dismissProgressDialog(activity);
            }

            if (!ChannelOrVodTask.this.isCancelled()) {
                deliverResult(result);
            }
        }
    }
}
