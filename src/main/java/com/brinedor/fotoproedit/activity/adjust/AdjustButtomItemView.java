/*
 * A vertical, centred pair of a square icon over an 11 sp label, built in code; setData fills both
 * from resources and getText returns the label.
 */
package com.brinedor.fotoproedit.activity.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neptune.camera.R;

/**
 * One tool of the editor's adjust panel: its icon above its name.
 */
public class AdjustButtomItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView textView;

    public AdjustButtomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        // Width and height both come from adjust_icon_size, so the icon area is square.
        addView(iconView, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.adjust_icon_size),
                getResources().getDimensionPixelSize(R.dimen.adjust_icon_size)));
        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.text_light));
        // setTextSize with one argument takes scaled pixels, so the label follows the user's font
        // size setting.
        textView.setTextSize(11);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setData(int iconResId, int textResId) {
        iconView.setImageResource(iconResId);
        textView.setText(textResId);
    }

    /**
     * Returns the label as shown, letting callers tell tools apart by their text.
     */
    public CharSequence getText() {
        return textView.getText();
    }
}
