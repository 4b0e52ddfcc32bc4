/*
 * A dialog holding a text field, an optional info line, and ok and cancel buttons. The caller
 * picks the layout, but it must contain the ta_info_panel, ta_ok and ta_cancel views, because the
 * constructor looks them up. Ok and cancel only forward to listeners set afterwards, so closing
 * the dialog is left to those listeners. The text is read from and written to the field directly
 * each time, with no copy kept.
 */
package com.cyrerix.SugarDrone.Components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.Utils.Utility;

public class TextAreaDialog extends Dialog {

    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public TextAreaDialog(Context context) {
        this(context, "", R.layout.text_area);
    }

    public TextAreaDialog(Context context, String subtitle) {
        this(context, subtitle, R.layout.text_area);
    }

    public TextAreaDialog(Context context, String subtitle, int layout) {
        super(context);

        setContentView(layout);

        // A null or empty subtitle hides the info line so that it takes no space.
        if (Utility.isStringNullOrEmpty(subtitle)) {
            TextView infoPanel = (TextView) findViewById(R.id.ta_info_panel);
            infoPanel.setVisibility(View.GONE);
        } else {
            TextView infoPanel = (TextView) findViewById(R.id.ta_info_panel);
            infoPanel.setText(subtitle);

        }
        Button ok = (Button) findViewById(R.id.ta_ok);
        ok.setOnClickListener(new OkClickListener());

        Button cancel = (Button) findViewById(R.id.ta_cancel);
        cancel.setOnClickListener(new CancelClickListener());
    }


    public void setOnOkClickListener(View.OnClickListener listener) {
        this.okListener = listener;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public String getText() {
        return ((EditText) findViewById(R.id.ta_text)).getText().toString();
    }

    public void setText(String value) {
        ((EditText) findViewById(R.id.ta_text)).setText(value);
    }

    public EditText getTextArea() {
        return (EditText) findViewById(R.id.ta_text);
    }

    @Override
    public void show() {
        super.show();

        if (getTextArea() != null) {
            // Puts the cursor after any preset text and asks for the soft keyboard to be shown
            // when the dialog window gains focus.
            getTextArea().setSelection(getText().length());
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Without a listener, a click on this button does nothing, and the dialog stays open.
            if (okListener != null)
                okListener.onClick(view);
        }
    }

    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Same as ok: with no listener set, cancel neither closes the dialog nor clears the
            // text.
            if (cancelListener != null)
                cancelListener.onClick(view);
        }
    }
}
