/*
 * Opens an AlertDialog with a single-line text field when the new-folder button is tapped, and on
 * OK passes the trimmed name to the CreateFolderListener. Cancel, a blank name or a missing
 * listener means nothing is reported. The view itself creates no folder; that is left to the
 * listener.
 */
package com.calmedex.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.neptune.camera.R;

/**
 * Bottom bar of the folder picker: its button asks for a name and hands it on as a new folder.
 */
public class CommonBottomView extends LinearLayout {

    private CreateFolderListener listener;

    public CommonBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_common_bottom, this, true);
        findViewById(R.id.btn_new_folder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                askFolderName();
            }
        });
    }

    public void setOnClickCreateFolderListener(CreateFolderListener listener) {
        this.listener = listener;
    }

    private void askFolderName() {
        // A new EditText is made for each dialog, so text typed in an earlier dialog never carries
        // over.
        final EditText nameInput = new EditText(getContext());
        nameInput.setSingleLine(true);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.new_folder)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming turns "  trips " into "trips", and a name of only spaces
                        // becomes empty, which the check below drops.
                        String name = nameInput.getText().toString().trim();
                        // The listener is checked when OK is pressed, not when the dialog opens,
                        // so a listener set while the dialog is showing still gets the name.
                        if (listener != null && name.length() > 0) {
                            listener.onCreateFolder(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface CreateFolderListener {
        void onCreateFolder(String folderName);
    }
}
