// The start command: the stand-in server and the app on the stand-in box (Robolectric), driven by remote-control key names read from standard input.
package stubserver;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads one command a line: a key name (DPAD_DOWN, DPAD_CENTER, BACK, CHANNEL_UP, 0-9, ...),
 * "TYPE text" to type into the focused field, or "WAIT seconds" to let time pass; prints the screen after each.
 */
public class StartApp {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Box.class);
        for (Failure f : r.getFailures())
            System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Box {
        @Test
        public void run() throws Exception {
            StbHost box = new StbHost();
            System.out.print(box.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                if (line.startsWith("TYPE "))
                    box.type(line.substring(5));
                else if (line.startsWith("WAIT "))
                    box.waitFor((long) (Double.parseDouble(line.substring(5)) * 1000));
                else if (StbHost.keyCode(line) == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("? unknown key " + line);
                    continue;
                } else
                    box.press(line);
                System.out.println("> " + line);
                System.out.print(box.screen());
            }
        }
    }
}
