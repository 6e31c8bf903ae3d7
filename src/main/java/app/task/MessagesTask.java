/*
 * Loads messages from the server and parses them with MessageParser into a Playlist. start()
 * launches a MessagesLoader with an empty argument array. The loader calls Api.messages with the
 * task's params off the UI thread and wraps the body in a UTF-8 JsonReader. It then passes the
 * parse result to deliverResult, or null with message set when anything fails. No progress dialog
 * is shown and no cancellation check is made.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.model.Playlist;
import app.iptv.parser.MessageParser;
import app.proxy.Log2;

import ott.iptv_gen2.stb.R;

public class MessagesTask extends BaseTask {

    public MessagesTask(Activity activity, Logger listener, Map<String, String> params) {
        taskName = "MessagesTask";
        this.listener = listener;
        this.activity = activity;
        this.params = params;
    }


    @Override
    public void start() {
        MessagesLoader loader = new MessagesLoader();
        execute(loader, new Void[0]);
    }

    private class MessagesLoader extends AsyncTask<Void, HttpResponse, Object> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        private Playlist parseResponse(Api.Response response) {

            Playlist parsedResult = null;

            // A missing body stream is treated like a failed request, so the parser is never
            // handed a null stream.
            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (IOException e) {
                    Log2.debug(taskName, e.toString());
                }
                if (reader != null) {
                    parsedResult = MessageParser.readMessages(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The outer field is qualified with MessagesTask.this because the varargs parameter
            // named params shadows it inside this method.
            Api.Response response = Api.messages(MessagesTask.this.params);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult(result);

        }
    }
}
