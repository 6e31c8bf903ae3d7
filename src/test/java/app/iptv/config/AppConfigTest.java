/*
 * Checks that the shared AppConfig stores its settings and favourites, and that it rebuilds its
 * remote-key groups from the rcOptions bits.
 */
package app.iptv.config;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void settingsAndFavouritesSurviveReload() {
        AppConfig cfg = AppConfig.getInstance();
        AppConfig.Settings s = cfg.getSettings();
        s.playerType = 2;
        s.density = 0.8f;
        s.audioAgc = true;
        s.weatherLocation = "Riga";
        s.playingChannelId = 42;
        s.lastGmt = 1700000000L;
        s.save();
        cfg.saveFavorites(Arrays.asList(5, 12, 40));

        // A new Settings loaded from the context shows that the values came back from storage and
        // not from the object that saved them.
        AppConfig.Settings r = new AppConfig.Settings();
        r.load(cfg.getContext());
        assertEquals(2, r.playerType);
        assertEquals(0.8f, r.density, 0f);
        assertTrue(r.audioAgc);
        assertEquals("Riga", r.weatherLocation);
        assertEquals(42, r.playingChannelId);
        assertEquals(1700000000L, r.lastGmt);
        assertEquals(Arrays.asList(5, 12, 40), cfg.getFavorites());
    }

    @Test
    public void remoteOptionsBuildTheKeyRemaps() {
        AppConfig cfg = AppConfig.getInstance();
        cfg.getSettings().rcOptions = 2 | 4 | 8;
        cfg.loadDefaultGroups();
        ArrayList<AppConfig.ChannelGroup> keys = cfg.findChannelGroup(0);
        int digits = 0;
        for (AppConfig.ChannelGroup g : keys) {
            if (g.keyCode >= 7 && g.keyCode <= 16) digits++;
            if (g.keyCode == 23) assertArrayEquals(new int[]{82, 165}, new int[]{g.step, g.startNumber});
            if (g.keyCode == 4) assertArrayEquals(new int[]{67, 4}, new int[]{g.step, g.startNumber});
        }
        assertEquals(10, digits);
        // Options 2, 4 and 8 together give ten keys in the 7 to 16 range plus two remaps, which
        // makes twelve groups for id 0.
        assertEquals(12, keys.size());
        // Only group 0 holds the key remaps; asking for id 1 gives null rather than an empty list.
        assertNull(cfg.findChannelGroup(1));

        cfg.getSettings().rcOptions = 1;
        cfg.loadDefaultGroups();
        // Option 1 alone yields an empty remap list, which is still not null.
        assertTrue(cfg.findChannelGroup(0).isEmpty());
    }
}
