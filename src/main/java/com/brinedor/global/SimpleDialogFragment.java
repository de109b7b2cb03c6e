/*
 * A full-screen translucent dialog showing a title, a message and two buttons, whose texts are
 * stored by setters and applied only when the view is built in onCreateView, so they must be set
 * before then. onCreateView inflates the layout, fills in the texts and routes both buttons to an
 * optional ActionListener while keeping the content hidden. onResume fades in the background and
 * reveals the content once that fade ends. A back press or outside touch also reaches the
 * listener's cancel callback.
 */
package com.brinedor.global;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neptune.camera.R;
import com.brinedor.starcamera.application.InstaCameraApplication;

public class SimpleDialogFragment
        extends DialogFragment {

    private View rootView;
    private View backgroundView;
    private RelativeLayout containerLayout;
    private TextView titleView;
    private TextView messageView;
    private Button cancelButton;
    private Button downloadButton;
    /**
     * Package-private with no setter here; while it is null every button and cancel callback is
     * silently skipped.
     */
    ActionListener listener;
    private boolean titleHidden = false;
    /**
     * Defaults are empty strings; title and message are applied even when empty, while the button
     * texts are applied only when non-empty.
     */
    private String titleText = "";
    private String messageText = "";
    private String downloadText = "";
    private String cancelText = "";

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setDownloadText(String downloadText) {
        this.downloadText = downloadText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setTitleHidden(boolean titleHidden) {
        this.titleHidden = titleHidden;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no system title bar and a translucent fullscreen theme, so only the inflated layout
        // is visible.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Keeps back presses and outside touches able to cancel, which routes through onCancel to
        // the listener.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_simple, container, false);
        backgroundView = rootView.findViewById(R.id.view_bg);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.view_container);
        // Starts hidden so the content only appears after the background fade started in onResume.
        containerLayout.setVisibility(View.INVISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.txt_title);
        titleView.setText(titleText);
        if (titleHidden) {
            // GONE also removes the title's space from the layout, unlike INVISIBLE.
            titleView.setVisibility(View.GONE);
        }
        messageView = (TextView) rootView.findViewById(R.id.txt_message);
        messageView.setText(messageText);
        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        // An empty or null text keeps whatever label the layout defines for the button.
        if(cancelText != null && cancelText.length() > 0){
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only notifies the listener; nothing here dismisses the dialog.
                if (listener != null) {
                    listener.onCancelClicked();
                }
            }
        });
        downloadButton = (Button) rootView.findViewById(R.id.downloadButton);
        if(downloadText != null && downloadText.length() > 0){
            downloadButton.setText(downloadText);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDownloadClicked();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch reports the same onCancelClicked as the cancel button, so
        // the listener cannot tell them apart.
        if (listener != null) {
            listener.onCancelClicked();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loaded on every resume, so the fade and delayed reveal replay each time the fragment
        // resumes.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(InstaCameraApplication.appContext, R.anim.fade_in);
        if (backgroundView != null) {
            backgroundView.startAnimation(fadeInAnimation);
            // Show the content once the background fade-in has finished
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay equals the animation's duration, so with a 300 ms fade the content
                    // appears 300 ms after onResume.
                    containerLayout.setVisibility(View.VISIBLE);
                }
            }, fadeInAnimation.getDuration());
        } else {
            // Without a background view there is nothing to wait for, so the content is shown at
            // once rather than staying invisible.
            containerLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Callbacks for the two buttons; onCancelClicked also fires when the dialog is cancelled.
     */
    public interface ActionListener {

        public void onCancelClicked();

        public void onDownloadClicked();

    }
}
