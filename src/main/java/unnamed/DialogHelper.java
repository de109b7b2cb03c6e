/*
 * Builds a dialog with no title from a layout resource and hooks chosen child views so that a tap
 * calls their listener with the dialog and that view's id. The builder only collects settings.
 * create() inflates the layout, lets the view callback set it up, then attaches the listeners.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Builds a dialog from a layout whose views act as buttons: a tap on one reports that view's id
 * as the "which" of its listener.
 */
public class DialogHelper {

    public interface ViewCallback {
        void onView(View view);
    }

    public static class Builder {
        private final Context context;
        private int layout;
        private ViewCallback viewCallback;
        private boolean cancelable = true;
        /**
         * Keyed by view id, so calling setButton twice with one id keeps only the last listener.
         */
        private final SparseArray<DialogInterface.OnClickListener> buttons = new SparseArray<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setViewCallback(ViewCallback viewCallback) {
            this.viewCallback = viewCallback;
            return this;
        }

        public Builder setButton(int viewId, DialogInterface.OnClickListener listener) {
            buttons.put(viewId, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * setLayout must be called first, because the layout field starts at 0.
         */
        public Dialog create() {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(layout, null);
            if (viewCallback != null) {
                // Runs before the button listeners are attached, so any click listener it sets on
                // one of those ids is replaced.
                viewCallback.onView(view);
            }
            for (int i = 0; i < buttons.size(); i++) {
                final int viewId = buttons.keyAt(i);
                final DialogInterface.OnClickListener listener = buttons.valueAt(i);
                // Each id given to setButton must name a view in the inflated layout, or
                // findViewById returns null here.
                view.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is not dismissed here, so the listener must dismiss it when
                        // that is wanted.
                        listener.onClick(dialog, viewId);
                    }
                });
            }
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
