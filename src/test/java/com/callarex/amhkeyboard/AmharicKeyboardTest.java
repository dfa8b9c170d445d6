/*
 * Robolectric tests that drive the Amharic input method through real touch events on its keyboard
 * view and check the text committed to an EditText. start binds a fresh service to the field's
 * input connection, mounts its input view in an activity window and keeps that view in kbv. press
 * then taps keys by label, and text reads the field back. start must run before press, and the
 * action field records the last editor action the field received.
 */
package com.callarex.amhkeyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmharicKeyboardTest {
    /** Counts hide requests, which no Robolectric shadow records. */
    public static class Hiding extends AmharicKeyboard {
        int hides;

        @Override
        public void requestHideSelf(int flags) {
            // Counts each request before passing it on, so the service still hides as it normally
            // would.
            hides++;
            super.requestHideSelf(flags);
        }
    }

    private final EditText field = new EditText(RuntimeEnvironment.getApplication());
    private int action;
    private KeyboardView kbv;

    private <T extends AmharicKeyboard> T start(Class<T> type) {
        T ime = Robolectric.setupService(type);
        EditorInfo info = new EditorInfo();
        // The field fills info while creating its connection, so every commit from the service
        // lands in field.
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
        field.setOnEditorActionListener((v, id, e) -> {
            // Stores the editor action id the service sends; 6 is EditorInfo.IME_ACTION_DONE.
            action = id;
            return true;
        });
        kbv = (KeyboardView) ime.onCreateInputView();
        // In a window, as on a device, the view turns touches into onKey calls.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(kbv);
        return ime;
    }

    /** Taps each labelled key of the shown keyboard at its centre. */
    private void press(String... labels) {
        for (String label : labels) {
            // Picks the first key whose label text matches the given label exactly; a missing
            // label fails the test.
            Keyboard.Key key = kbv.getKeyboard().getKeys().stream()
                    .filter(k -> label.equals(String.valueOf(k.label))).findFirst()
                    .orElseThrow(() -> new AssertionError("no key " + label));
            long t = SystemClock.uptimeMillis();
            // A key at x=0 with width 40 is tapped at x=20.
            float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
            kbv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The down and up events land on the same point 10 ms apart, which makes a single tap.
            kbv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private String text() {
        return field.getText().toString();
    }

    @Test
    public void androidBindsTheServiceAndItShowsTheFidelLayout() {
        Intent bind = new Intent("android.view.InputMethod").setPackage("com.callarex.amhkeyboard");
        ServiceInfo service = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(AmharicKeyboard.class.getName(), service.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", service.permission);
        assertEquals(R.xml.method, service.metaData.getInt("android.view.im"));
        start(AmharicKeyboard.class);
        // The fidel layout has 51 keys, and its first key types ሀ.
        assertEquals(51, kbv.getKeyboard().getKeys().size());
        assertEquals('ሀ', kbv.getKeyboard().getKeys().get(0).codes[0]);
    }

    @Test
    public void aBaseThenAnOrderKeyCommitsItsForm() {
        start(AmharicKeyboard.class);
        // Each base followed by an order key commits one form, so ለ then u gives ሉ.
        press("ለ", "ä", "ለ", "u", "ለ", "i", "ለ", "a", "ለ", "e", "ለ", "ə", "ለ", "o", "ለ", "wa");
        assertEquals("ለሉሊላሌልሎሏ", text());
    }

    @Test
    public void orderKeyRules() {
        start(AmharicKeyboard.class);
        press("ገ", "ä", "ä");
        assertEquals("an order key with no pending base commits nothing", "ገ", text());
        // The wa and we keys map several bases to their own labialised forms.
        press("ገ", "wa", "ከ", "wa", "ቀ", "we", "ኀ", "we", "ገ", "we", "ከ", "we", "ኸ", "we");
        assertEquals("ገጓኳቌኌጔኴዄ", text());
        press("ለ", "we", "o");
        assertEquals("we leaves any other base pending", "ገጓኳቌኌጔኴዄሎ", text());
    }

    @Test
    public void editKeysOnTheFidelLayout() {
        AmharicKeyboard ime = start(AmharicKeyboard.class);
        // ⌫ removes the pending መ before it commits, and ↵ commits a newline.
        press("ሰ", "ä", "space", "ለ", "ä", "↵", "መ", "ä", "⌫");
        assertEquals("ሰ ለ\n", text());
        press("Done");
        assertEquals(6, action);
        action = 0;
        // A downward swipe sends the same Done action as the Done key.
        ime.swipeDown();
        assertEquals(6, action);
    }

    @Test
    public void layoutKeysSwitchAndTypeTheirOwnCodes() {
        start(AmharicKeyboard.class);
        // Layout keys switch layouts without committing anything, and every other key commits its
        // own character.
        press("abc", "h", "ABC", "I", "ሀለ", "123", "4", "።፣", "፧", "?", "\"", "123", "ሀለ", "ሀ", "ä");
        assertEquals("hI4፧?\"ሀ", text());
    }

    @Test
    public void theHideKeyAsksToHide() {
        Hiding ime = start(Hiding.class);
        press("Hide");
        assertEquals(1, ime.hides);
    }
}
