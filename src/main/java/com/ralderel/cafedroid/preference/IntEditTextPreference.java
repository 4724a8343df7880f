package com.ralderel.cafedroid.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.ralderel.cafecore.util.Strings;

/**
 * EditTextPreference that stores its value as an int, so it can be read with
 * SharedPreferences.getInt; it is shown and edited as text.
 */
@SuppressWarnings("deprecation")
public class IntEditTextPreference extends EditTextPreference
{
    public IntEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        return String.valueOf(getPersistedInt(Strings.safeParseInt(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value)
    {
        // Text that is not a number is stored as 0.
        return persistInt(Strings.safeParseInt(value));
    }
}
