/*
 * Drives stbKeyboardView with remote keys alone: the D-pad moves the focus over the keys of a
 * layout loaded from XML, centre sends the focused key to the listener, which collects characters
 * in typed, and a new layout keeps the focus on the key with the same code.
 */
package tv.iptv.stb;

import static org.junit.Assert.*;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ott.iptv_gen2.stb.R;

@RunWith(RobolectricTestRunner.class)
public class stbKeyboardViewTest {

    private final StringBuilder typed = new StringBuilder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built with no attribute set; it has no keyboard until setKeyboard is called.
     */
    private final stbKeyboardView view = new stbKeyboardView(context, null);

    /**
     * Returns whether only the last key was handled; the results for earlier keys are dropped.
     */
    private boolean press(int... keyCodes) {
        boolean handled = false;
        for (int k : keyCodes) handled = view.onKeyDown(k, new KeyEvent(KeyEvent.ACTION_DOWN, k));
        return handled;
    }

    @Test
    public void dpadMovesTheFocusAndCenterTypesTheFocusedKey() {
        view.setOnKeyboardActionListener(new stbKeyboardView.OnKeyboardActionListener() {
            public void onKey(int code, int[] codes) {
                // Treats the code as an Android key code and appends its character.
                typed.append((char) new KeyEvent(KeyEvent.ACTION_DOWN, code).getUnicodeChar());
            }
            public void onRelease(int code) {}
            public void onPress(int code) {}
            public void onText(CharSequence text) { typed.append(text); }
        });
        assertFalse(press(KeyEvent.KEYCODE_DPAD_CENTER)); // no keyboard yet: nothing happens
        view.setKeyboard(new Keyboard(context, R.xml.english));
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);    // 1 -> q
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);   // w
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER); // back across the row: 0
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP)); // top row: focus may leave the keyboard
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT); // stops at the first key
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // switching the layout keeps the focus on the key with the same code (1), Russian letters come as text
        view.setKeyboard(new Keyboard(context, R.xml.russian));
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // q, w and 0 come from the English layout, then 1 from the first key; the Russian layout
        // gives 1 again at the same focus, then й from the row below.
        assertEquals("qw011й", typed.toString());
    }
}
