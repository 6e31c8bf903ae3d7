/*
 * Sends the vodFavAdd request for a single item id and reports the server's reply. start() runs a
 * VodFavAddLoader. The loader wraps the id in a one-entry map, calls Api.vodFavAdd off the UI
 * thread and parses the body with MessageParser2 into a LabeledEntry. That entry goes to
 * deliverResult. A null response, failed status or missing body gives null with the not_resp
 * message.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.model.LabeledEntry;
import app.iptv.parser.MessageParser2;

import ott.iptv_gen2.stb.R;

public class VodFavAddTask extends BaseTask {
    /**
     * The only request parameter. It is sent under the key id without any validation here.
     */
    private String id;

    public VodFavAddTask(Logger logger, Activity activity, String id) {
        taskName = "vodFavAddTask";
        listener = logger;
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void start() {
        VodFavAddLoader loader = new VodFavAddLoader();
        execute(loader);
    }

    private class VodFavAddLoader extends AsyncTask<Object, HttpResponse, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private LabeledEntry parseResponse(Api.Response response) {

            LabeledEntry parsedResult = null;

            // The stream is checked before any reader is built, so MessageParser2 never receives a
            // reader over a null stream.
            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                // The reader is null only if constructing it threw. Then parsing is skipped and
                // the server_response_corr message explains the null result.
                if (reader != null) {
                    parsedResult = MessageParser2.parse(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected LabeledEntry doInBackground(Object... objects) {
            Map<String, String> map = new HashMap<>();
            map.put("id", id);
            Api.Response response = Api.vodFavAdd(map);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult(result);

        }
    }
}
