/*
 * Builds a compound view that inflates the error_message layout, sets its message text from a
 * string resource, and appends the layout to itself at full width; both constructors run the same
 * setup.
 */
package com.bridenix.views.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenix.R;

public class ErrorMessage extends LinearLayout {

    private Context context;
    private TextView oops;
    private TextView errorMsg;
    private TextView tap;


    public ErrorMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ErrorMessage(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        // In a layout editor preview, edit mode is on, so this setup is skipped and the view stays
        // empty.
        if (!isInEditMode()){
            //initializing views with the layout
            View v = inflate(getContext(), R.layout.error_message, null);
            oops = v.findViewById(R.id.oops);
            errorMsg = v.findViewById(R.id.errorMsg);
            tap = v.findViewById(R.id.tap);

            // Only the message text is set in code; oops and tap keep whatever the layout defines.
            errorMsg.setText(R.string.error_msg);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            addView(v, param);
        }
    }


}
