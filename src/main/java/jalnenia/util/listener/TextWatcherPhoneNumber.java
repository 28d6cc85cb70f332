/*
 * Reformats an editable phone number field after each edit, keeping only digits and grouping them
 * in threes, with static helpers to format, strip and validate numbers. afterTextChanged rewrites
 * the whole text, and a flag stops the nested callbacks that rewrite triggers.
 */
package jalnenia.util.listener;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherPhoneNumber implements TextWatcher {
    private boolean mChangeSelf = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mChangeSelf) {
            return;
        }

        if (s != null) {
            // Clearing and appending re-enter afterTextChanged; the flag makes those nested calls
            // return at once.
            mChangeSelf = true;

            String content = s.toString();
            s.clear();
            // Every non-digit, including a typed '+', is removed before formatting.
            s.append(formatPhoneNumber(content.replaceAll("[^\\d]", "")));

            mChangeSelf = false;
        }
    }


    public static CharSequence formatPhoneNumber(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        int maxLength = 9;

        StringBuilder ret = new StringBuilder();
        // A number starting with 7 followed by any digit but 7 counts as local: up to 9 digits and
        // no '+'. Anything else gets a '+' prefix and up to 12 digits.
        if (s.startsWith("+")//explicit country code
                || !s.matches("^7[0-689]\\d*$")) {//doesn't look like a local number without country code
            maxLength = 12;
            ret.append("+");
        }

        s = s.replaceAll("[^\\d]", "");
        if (s.isEmpty()) {
            return s;
        }

        int len = Math.min(s.length(), maxLength);
        ret.append(s.charAt(0));
        // A space goes before every third digit and extra digits are dropped: e.g. 712345678
        // becomes "712 345 678", and 123456789012 becomes "+123 456 789 012".
        for (int i = 1; i < len; ++i) {
            if(i%3 == 0) {
                ret.append(' ');
            }
            ret.append(s.charAt(i));
        }

        return ret;
    }

    public static String getPhoneNumber(String content) {
        return content.replaceAll("[^0-9+*]", "");
    }
    
    public static boolean validatePhoneNumber(String s) {
        // Accepts an optional '+', '00' or '*' prefix, then 9 to 14 digits and an optional
        // trailing '#'.
        return s != null && s.matches("^(\\+|(00)|\\*)?[0-9]{9,14}\\#?$");
    }
}
