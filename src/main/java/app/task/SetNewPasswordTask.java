/*
 * Sends a change request for the setting named pcode, built from an old and a new code, and
 * reports the server's notice. start() runs a PasswordLoader. On the background thread the loader
 * assembles the request map, sends it through Api.settingsSet and parses the reply with
 * NoticeParser into a LabeledEntry. That entry, or null with message set on failure, goes to
 * deliverResult.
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
import app.iptv.parser.NoticeParser;

import ott.iptv_gen2.stb.R;

public class SetNewPasswordTask extends BaseTask {
    /**
     * Both codes are kept as given until doInBackground builds the request. Nothing here checks
     * them for null or emptiness.
     */
    private String oldCode;
    private String newCode;

    public SetNewPasswordTask(Logger logger, Activity activity, String oldCode, String newCode) {
        taskName = "SetNewPasswordTask";
        listener = logger;
        this.activity = activity;
        this.oldCode = oldCode;
        this.newCode = newCode;
    }

    @Override
    public void start() {
        PasswordLoader loader = new PasswordLoader();
        execute(loader);
    }

    private class PasswordLoader extends AsyncTask<Object, HttpResponse, Object> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        private LabeledEntry parseResponse(Api.Response response) {

            LabeledEntry parsedResult = null;

            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                if (reader != null) {
                    parsedResult = NoticeParser.readNotice(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected LabeledEntry doInBackground(Object... objects) {
            // The var entry selects which setting settingsSet changes. SettingsSaveTask uses the
            // same call with other var values and a val entry.
            Map<String, String> keyValue = new HashMap<>();
            keyValue.put("var", "pcode");
            keyValue.put("old_code", oldCode);
            keyValue.put("new_code", newCode);
            // confirm_code is filled from newCode, so the request always carries matching new and
            // confirmation codes.
            keyValue.put("confirm_code", newCode);

            Api.Response response = Api.settingsSet(keyValue);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult(result);

        }
    }
}
