/*
 * After every edit of the delay field, saves the typed number of seconds as milliseconds, loading
 * settings first so other stored values are kept.
 */
package net.calmerex.bettersleep.activity;

import android.text.Editable;
import android.text.TextWatcher;

import net.calmerex.bettersleep.SettingsStore;

final class DelayTimeTextWatcher implements TextWatcher {
    final BetterSleepActivityBase activity;

    DelayTimeTextWatcher(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        try {
            activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
            // For example, the text 15 stores 15000.
            activity.settings.setKeyguardDelayTime(Long.parseLong(s.toString()) * 1000);
            activity.settings.save(activity);
        } catch (NumberFormatException e) {
            // Empty text saves nothing. Any other unparsable text is cleared and the delay saved
            // as 0; clearing edits the field again, so this method runs once more on empty text
            // and stops there.
            if (s.toString().length() != 0) {
                s.clear();
                activity.settings.setKeyguardDelayTime(0);
                activity.settings.save(activity);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }
}
