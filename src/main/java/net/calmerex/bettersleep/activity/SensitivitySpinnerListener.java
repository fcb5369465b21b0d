package net.calmerex.bettersleep.activity;

import android.view.View;
import android.widget.AdapterView;

import net.calmerex.bettersleep.SettingsStore;

final class SensitivitySpinnerListener implements AdapterView.OnItemSelectedListener {
    final BetterSleepActivityBase activity;

    SensitivitySpinnerListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
                                     int position, long id) {
        // The position indexes sensitivityLevels, so the spinner must list 11 entries in the same
        // ascending order.
        // Loads fresh settings, saves the chosen level, then reloads the running service.
        activity.settings = SettingsStore.load(activity, activity.getServiceConfig());
        activity.settings.setSensitivity(BetterSleepActivityBase.sensitivityLevels[parent.getSelectedItemPosition()]);
        activity.settings.save(activity);
        activity.reloadService();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
