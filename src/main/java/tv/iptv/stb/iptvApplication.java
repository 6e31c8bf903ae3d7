/*
 * Application class that hands itself to the AppConfig singleton at process start and otherwise
 * keeps the default Application behaviour.
 */
package tv.iptv.stb;

import android.app.Application;
import android.content.res.Configuration;

import app.iptv.config.AppConfig;

public class iptvApplication extends Application {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // AppConfig gets this application before super.onCreate() runs.
        AppConfig.getInstance().init(this);
        super.onCreate();
    }
}
