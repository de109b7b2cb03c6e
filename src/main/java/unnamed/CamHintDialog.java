/*
 * Shows a full-size hint dialog that does not dim the screen behind it; its confirm button closes
 * the dialog and finishes the calling Activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.neptune.camera.R;

public class CamHintDialog {
    /**
     * The context must be an Activity, because the click handler casts it and calls finish().
     */
    public static void showNoOpenHint(final Context context){
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the dialog do not close it, so the confirm button or Back are the ways
        // out.
        dialog.setCanceledOnTouchOutside(false);
        // Shown before setContentView so that the inflated layout replaces the content AlertDialog
        // sets up when it is first shown.
        dialog.show();

        LinearLayout carema_no_open = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_hint_cam_noopen, null);
        dialog.setContentView(carema_no_open, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button btn = (Button) carema_no_open.findViewById(R.id.surebutton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((Activity) context).finish();
            }
        });
    }
}
