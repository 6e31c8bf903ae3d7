/*
 * Loads details for one video-on-demand entry through Api.vodInfo and parses them with FilmParser
 * into a ProgramEntry. start() runs a ProgressLoader, which shows a progress dialog before the
 * request and dismisses it in onPostExecute without any flag. It then passes the parsed entry, or
 * null with message set, to deliverResult. No cancellation check is made anywhere in the loader.
 */
package app.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.model.ProgramEntry;
import app.iptv.parser.FilmParser;
import app.proxy.AppUtils;

import ott.iptv_gen2.stb.R;

public class ProgressLoadTask extends BaseTask {

    public ProgressLoadTask(FragmentActivity activity, Map<String, String> params, Logger logger) {
        listener = logger;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void start() {
        ProgressLoader loader = new ProgressLoader();
        execute(loader);
    }

    private class ProgressLoader extends AsyncTask<Object, HttpResponse, Object> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown unconditionally; the matching dismissal in onPostExecute is also
            // unconditional, so every dialog opened here is closed there.
            AppUtils.showProgressDialog(activity);

        }


        private ProgramEntry parseResponse(Api.Response response) {

            ProgramEntry parsedResult = null;

            // A null response, a non-OK status or a missing body all give a null entry with the
            // not_resp message. The parser runs only on a readable stream.
            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                // The reader is null only when building it threw. In that case the
                // server_response_corr message is set and the entry stays null.
                if (reader != null) {
                    parsedResult = FilmParser.readFilm(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Api.Response response = Api.vodInfo(params);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            AppUtils.dismissProgressDialog(activity);
            deliverResult(result);
        }
    }
}
