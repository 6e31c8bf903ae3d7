package tv.iptv.stb;

import android.app.Application;
import android.content.res.Configuration;

import app.iptv.config.b_2;

public class iptvApplication extends Application {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // b_2 gets this application before super.onCreate() runs.
        b_2.k().p(this);
        super.onCreate();
    }
}
