/*
 * Shows the info dialog when the info button is clicked; its cancel listener dismisses the dialog
 * when the user backs out.
 */
package net.calmerex.bettersleep.activity;

import android.app.AlertDialog;
import android.view.View;

import net.calmerex.bettersleep.StringIds;

final class InfoClickListener implements View.OnClickListener {
    final BetterSleepActivityBase activity;

    InfoClickListener(BetterSleepActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // No buttons are set, so cancelling is the dialog's only way out.
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.infoTitle)
                .setMessage(StringIds.infoMessage)
                .setOnCancelListener(new InfoDialogCancelListener(this))
                .create().show();
    }
}
