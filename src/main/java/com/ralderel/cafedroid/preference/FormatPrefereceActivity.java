package com.ralderel.cafedroid.preference;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

/**
 * PreferenceActivity that shows each preference's current value as its summary (the entry of
 * a ListPreference, the text of an EditTextPreference) and keeps it so while the screen is shown.
 */
@SuppressWarnings("deprecation")
public class FormatPrefereceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onResume()
    {
        super.onResume();
        // Values may have changed while the screen was hidden.
        format(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys stored by others need not be on this screen.
        Preference preference = findPreference(key);
        if (preference != null)
        {
            format(preference);
        }
    }

    /**
     * Sets the summary of the preference, or of every preference inside a group.
     */
    private void format(Preference preference)
    {
        if (preference instanceof PreferenceGroup)
        {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++)
            {
                format(group.getPreference(i));
            }
        }
        else if (preference instanceof ListPreference)
        {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
        else if (preference instanceof EditTextPreference)
        {
            preference.setSummary(((EditTextPreference) preference).getText());
        }
    }
}
