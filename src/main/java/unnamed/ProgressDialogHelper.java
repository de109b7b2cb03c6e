/*
 * Builds a progress dialog, shows it at once and wraps it, so that the caller can close that same
 * dialog later with dismiss.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A "please wait" dialog that can be closed from any thread.
 */
public class ProgressDialogHelper {
    private final ProgressDialog dialog;

    /**
     * Private, so show, which always displays the dialog, is the only way to get an instance.
     */
    private ProgressDialogHelper(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Must be called where a Dialog may be created and shown, with a Context able to host it.
     */
    public static ProgressDialogHelper show(Context context, String message, boolean indeterminate,
                                            boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                            boolean cancelOnTouchOutside) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // Passing true here also makes the dialog cancelable even when cancelable is false,
        // because the platform turns cancelable on with it.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Runs when the user cancels by back or by touching outside, not when dismiss is called.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return new ProgressDialogHelper(dialog);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
