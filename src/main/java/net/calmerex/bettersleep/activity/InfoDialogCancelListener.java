/*
 * Dismisses the info dialog when it is cancelled, for example by the back key.
 */
package net.calmerex.bettersleep.activity;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final InfoClickListener owner;

    InfoDialogCancelListener(InfoClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
