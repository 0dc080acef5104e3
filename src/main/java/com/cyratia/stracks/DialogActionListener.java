/*
 * Handles dialog button and list clicks for the activity, choosing the action by the mode fixed at
 * construction, so one class serves many dialogs. Confirmations chain by building a new dialog
 * whose buttons get new instances of this listener: mode 5 opens a yes/no dialog wired to modes 2
 * and 3. Modes 6 and 8 end the activity after setting its result and exitRequested. Other modes
 * reset tracking state through setState, delete the resume file, start background tasks or open
 * screens. Modes with no case fall to the activity's actionHandler.
 */
package com.cyratia.stracks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import dialog.DialogBuilder;

final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int mode;
    final sTracksDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {

        switch (mode) {

            // Modes 0, 1, 3 and 14 take no action here.
            case 0:
            case 1:
                break;

            case 2:
                // Discarding the pending track and returning to state 0 happen before the file
                // behind resumeData is deleted. The boolean result of delete is ignored.
                dialog.pendingTrack = null;
                dialog.setState(0, null, null);

                dialog.resumeData.getFile().delete();
                break;

            case 4:
                dialog.setState(0, null, null);

                dialog.resumeData.getFile().delete();
                // falls through

            case 3:
                break;

            case 5:

                // The confirmation dialog reuses the activity's style and texts. Yes leads to mode
                // 2, which discards and deletes; no leads to mode 3, which does nothing. The
                // current dialog is dismissed after the new one is shown.
                DialogBuilder builder = new DialogBuilder(dialog, dialog.dialogStyle);
                builder.setTitle(dialog.confirmText);
                builder.setPositiveButton(dialog.yesText, new DialogActionListener(dialog, 2));
                builder.setNegativeButton(dialog.noText, new DialogActionListener(dialog, 3));
                builder.show(false);

                dialogInterface.dismiss();
                break;

            case 6:

                dialog.setState(0, null, null);
                dialogInterface.dismiss();
                // The exit event is only sent when online.
                dialog.gpsState = 0;
                dialog.saveSettings(false);
                if (dialog.isOnline())
                    dialog.sendEvent("exit", "", null);

                // setResult must come before finish for the result to reach the caller.
                dialog.setResult(Activity.RESULT_OK);
                dialog.exitRequested = true;
                dialog.finish();
                break;

            case 7:

                dialog.displayLocked = true;
                dialog.mainView.setEnabled(false);
                dialog.showMessage("Display locked.");
                break;

            case 8:

                // The exit event is sent only for a recording that is active, not yet saved, and
                // sent while online.
                if (dialog.recordingActive && !dialog.recordingSaved && dialog.isOnline())
                    dialog.sendEvent("exit", "", null);
                dialog.setResult(Activity.RESULT_OK);
                dialog.exitRequested = true;
                dialog.finish();
                break;

            case 9:

                dialog.resetAll();
                dialogInterface.dismiss();
                break;

            case 10:

                dialogInterface.dismiss();
                break;

            case 11:

                dialog.startTimer();
                break;

            case 12:

                // which is the index of the chosen list item. Indices outside 0 to 9 do nothing.
                switch (which) {

                    case 0:
                        dialog.showInfo();
                        break;

                    case 1:
                        dialog.showLog();
                        break;

                    case 2:
                        dialog.showFiles();
                        break;

                    case 3:
                        dialog.openDialog(2000, null);
                        dialogInterface.dismiss();
                        break;

                    case 4: {
                        // A spinner dialog is shown while ProgressTask runs in mode 0. The task
                        // receives the dialog.
                        ProgressDialog progress = new ProgressDialog(dialog);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setMessage(dialog.resString(2131099795));
                        progress.setTitle("Program Crash ...");
                        progress.show();
                        new ProgressTask(dialog, progress, 0).start();
                        break;
                    }

                    case 5:
                        dialog.showFile(dialog.logFile, true);
                        break;

                    case 6:
                        dialog.showFile(dialog.errorFile, true);
                        break;

                    case 7:
                        dialog.showFile(dialog.traceFile, true);
                        break;

                    case 8:
                        dialog.showDebugInfo(true);
                        break;

                    case 9:
                        // Both ActionTask modes receive this listener itself.
                        new ActionTask(6, this).start();
                        dialogInterface.dismiss();
                        break;
                }
                break;

            case 13:
                new ActionTask(7, this).start();
                break;

            case 14:
                break;

            case 15:

                // This action opens the system battery saver settings. startActivity throws
                // ActivityNotFoundException if no activity handles it.
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                dialog.startActivity(intent);

                break;

            default:
                // Reached for any mode above 15 or below 0.
                dialog.actionHandler.handle();
                break;
        }
    }

    public DialogActionListener(sTracksDialog dialog, int mode) {

        this.mode = mode;
        this.dialog = dialog;
    }
}
