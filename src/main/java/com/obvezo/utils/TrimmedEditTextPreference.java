/*
 * An EditTextPreference that stores its text trimmed, and saves null in place of an empty or blank
 * value.
 */
package com.obvezo.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class TrimmedEditTextPreference extends EditTextPreference {
    public TrimmedEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void setText(String text) {
        // Null and whitespace-only input both end up as null; for example, "  abc " is stored as
        // "abc".
        String t = text == null ? "" : text.trim();
        super.setText(t.isEmpty() ? null : t);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
