/*
 * Implements an input method whose Amharic layout builds each letter from two taps. A base-letter
 * key stores its code in fidel_code, and a following vowel-order key commits that code plus a
 * fixed offset as one character, then clears it. onKey is the single entry point: it handles
 * delete, close, done, the vowel keys and the layout-switch keys, and otherwise commits or stores
 * the raw key code depending on which layout is showing. Layout checks compare Keyboard instances
 * by identity, so each switch both assigns the field and sets that same object on the view.
 * onCreateInputView must run before onKey, since onKey relies on kbv and kb.
 */
package com.callarex.amhkeyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;

public class AmharicKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    private KeyboardView kbv;
    private Keyboard kb, engKb, punctKb, numKb, engCapKb;
    private static final int ENG_CAP_KEY = 70017;
    private static final int ENG_KEY = 70016;
    private static final int NUMS_KEY = 70015;
    private static final int PUNCT = 70013, FIDEL_WHE = 70012;
    private static final int FIDELS = 70014;
    private static final int FIDEL_UA = 70007;
    private static final int FIDEL_HOSABOS = 70006;
    private static final int FIDEL_HISADES = 70005;
    private static final int FIDEL_HEHAMES = 70004;
    private static final int FIDEL_HARABES = 70003;
    private static final int FIDEL_HISALIS = 70002;
    private static final int FIDEL_HUKAI = 70001;
    private static final int FIDEL_HAG = 70000;
    private static final int KEY_CODE_DONE = 6;
    // Base letter waiting for a vowel-order key, or -1 when none is pending
    private static int fidel_code = -1;
    private StringBuilder mComposing = new StringBuilder();
    private CompletionInfo[] mCompletions;
    private boolean mCompletionOn;


    @Override
    public View onCreateInputView() {
        kbv = (KeyboardView)getLayoutInflater()
                .inflate(R.layout.layout, null);
        kb = new Keyboard(this, R.xml.amh_key_board);
        kbv.setKeyboard(kb);
        kbv.setOnKeyboardActionListener(this);
        return kbv;
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        switch (primaryCode){
            case Keyboard.KEYCODE_DELETE :
                // Removes one character before the cursor; a pending base in fidel_code is left
                // untouched.
                ic.deleteSurroundingText(1,0);
                break;

            case Keyboard.KEYCODE_CANCEL:
                handleClose();
                break;

            case KEY_CODE_DONE:
                // Passes 6 as the editor action id, the same action swipeDown sends.
                ic.performEditorAction(primaryCode);

                break;

            // Each vowel-order key commits the pending base plus its own offset and clears it: 0
            // here, rising by one per key up to 6 for FIDEL_HOSABOS. With nothing pending, the key
            // does nothing.
            case FIDEL_HAG:
                if(fidel_code != -1) {
                    char code = (char) (fidel_code + 0);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HUKAI:
                if(fidel_code != -1){
                    char code = (char)(fidel_code + 1);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HISALIS:
                if(fidel_code != -1){
                    char code = (char) (fidel_code + 2);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HARABES:
                if(fidel_code != -1){
                    char code = (char) (fidel_code + 3);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HEHAMES:
                if(fidel_code != -1){
                    char code = (char) (fidel_code + 4);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HISADES:
                if(fidel_code != -1){
                    char code = (char) (fidel_code + 5);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_HOSABOS:
                if(fidel_code != -1){
                    char code = (char) (fidel_code + 6);
                    ic.commitText(String.valueOf(code), 1);
                    fidel_code = -1;
                }
                break;

            case FIDEL_UA:
                // For example, a pending 4872 commits 4883, while a pending 4880 would commit
                // 4887.
                if(fidel_code != -1){
                    if ((fidel_code == 4872) || (fidel_code == 4776)) { //these two base letters take their form at offset 11
                        char code = (char) (fidel_code + 0xB);
                        ic.commitText(String.valueOf(code), 1);
                        fidel_code = -1;
                    }else {
                        char code = (char) (fidel_code + 7);
                        ic.commitText(String.valueOf(code), 1);
                        fidel_code = -1;
                    }
                }
                break;

            case FIDEL_WHE:
                if(fidel_code != -1){
                    // Only these five bases get a form at offset 12. For any other base nothing is
                    // committed and fidel_code stays set, so a later vowel-order key still applies
                    // to it.
                    if ((fidel_code == 4672) || (fidel_code == 4736) || (fidel_code == 4776) || (fidel_code == 4792) || (fidel_code == 4872)) {
                        char code = (char) (fidel_code + 12);
                        ic.commitText(String.valueOf(code), 1);
                        fidel_code = -1;
                    }
                }
                    break;

            case PUNCT:
                // A new Keyboard is built on each switch and kept in its field, so the identity
                // checks in the default branch match what the view shows.
                punctKb = new Keyboard(this, R.xml.punct);
                kbv.setKeyboard(punctKb);
                break;

            case FIDELS:
                // Reassigning kb matters, because the default branch treats keys as base letters
                // only while the view shows this exact instance.
                kb = new Keyboard(this, R.xml.amh_key_board);
                kbv.setKeyboard(kb);
                break;

            case NUMS_KEY:
                numKb = new Keyboard(this, R.xml.nums_keyboard);
                kbv.setKeyboard(numKb);
                break;

            case ENG_KEY:
                engKb = new Keyboard(this, R.xml.qwerty);
                kbv.setKeyboard(engKb);
                break;

            case ENG_CAP_KEY:
                engCapKb = new Keyboard(this, R.xml.caps_qwerty);
                kbv.setKeyboard(engCapKb);
                break;

            default:
                // On the Amharic layout, newline (0xA) and space (0x20) commit directly. Any other
                // code becomes the pending base, replacing one already pending without committing
                // it.
                if (kbv.getKeyboard() == kb) {
                    if ((primaryCode == 0xA) || (primaryCode == 0x20)) {
                        char code = (char) primaryCode;
                        ic.commitText(String.valueOf(code), 1);
                    } else {
                        fidel_code = primaryCode;
                    }
                    break;
                }
                // On the other tracked layouts the key code is committed as a single char. If the
                // view shows none of these instances, the key is dropped.
                if ((kbv.getKeyboard() == numKb) || (kbv.getKeyboard() == punctKb) || (kbv.getKeyboard() == engKb) || (kbv.getKeyboard() == engCapKb)){
                    char code = (char) primaryCode;
                    ic.commitText(String.valueOf(code),1);
                    break;
                }
        }
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {
        // A downward swipe sends the same editor action as the done key.
        getCurrentInputConnection().performEditorAction(KEY_CODE_DONE);
    }

    @Override
    public void swipeUp() {

    }

    /**
     * Flushes any composing text first, then asks the system to hide the window and tells the view
     * it is closing.
     */
    private void handleClose()
    {
        commitTyped(getCurrentInputConnection());
        requestHideSelf(0);
        kbv.closing();


    }

    private void commitTyped(InputConnection inputConnection) {
        // The text is committed with a new cursor position equal to its length, then emptied so a
        // second call commits nothing.
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
            mComposing.setLength(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defers all hardware key handling to the base service.
        return super.onKeyDown(keyCode, event);
    }
}
