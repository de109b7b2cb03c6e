/*
 * Inflates its own layout into itself and wires its two buttons to one BackTopLayerListener: back
 * calls onBackTopLayer and save calls onClose. The owner sets the title with setTextViewText and
 * chooses with saveButtomIsShow whether save is offered. A click made before a listener is set
 * does nothing.
 */
package com.calmedex.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neptune.camera.R;

/**
 * Top bar of the folder picker: a back button that walks up one folder, the folder's name, and a
 * save button that closes the picker.
 */
public class BackPathActionBarView extends LinearLayout {

    private TextView titleView;
    private Button saveButton;
    private BackTopLayerListener listener;

    public BackPathActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the inflated views become children of this bar, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_back_path_action_bar, this, true);
        titleView = (TextView) findViewById(R.id.txt_path_title);
        saveButton = (Button) findViewById(R.id.btn_path_save);
        findViewById(R.id.btn_path_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackTopLayer();
                }
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void setBackTopLayerListener(BackTopLayerListener listener) {
        this.listener = listener;
    }

    public void saveButtomIsShow(boolean show) {
        // GONE rather than INVISIBLE, so a hidden save button also gives up its space in the bar.
        saveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTextViewText(String text) {
        titleView.setText(text);
    }

    /**
     * Each callback is tied to one button: onBackTopLayer to back and onClose to save; the
     * implementer decides what going up a level or closing does.
     */
    public interface BackTopLayerListener {
        void onBackTopLayer();

        void onClose();
    }
}
