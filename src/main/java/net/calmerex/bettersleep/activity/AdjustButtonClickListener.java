/*
 * Handles a click on the adjust button by showing a cancelable confirmation dialog. Its positive
 * button passes control to AdjustOkClickListener, which starts sensor calibration for the same
 * activity.
 */
package net.calmerex.bettersleep.activity;

import android.app.AlertDialog;
import android.view.View;

import net.calmerex.bettersleep.StringIds;

final class AdjustButtonClickListener implements View.OnClickListener {
    final BetterSleepActivityBase activity;

    AdjustButtonClickListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The dialog is only a confirmation, so cancelling it starts no calibration.
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.adjustTitle)
                .setMessage(StringIds.adjustMessage)
                .setCancelable(true)
                .setPositiveButton(StringIds.adjustOk,
                        new AdjustOkClickListener(activity)).create().show();
    }
}
