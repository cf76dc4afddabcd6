/*
 * Shows a borderless loading dialog with a transparent window and one notice text from the load
 * layout. onCreate reads _NoticeMessage once, when the dialog is first shown. set_NoticeMessage
 * must therefore be called before that, and later calls do not change the text on screen.
 */
package com.rennetix.ssposa.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennetix.ssposa.R;

/**
 * Custom Dialog
 *
 */
public class LoadingDialog extends Dialog {

    private TextView tv;
    private String _NoticeMessage;

    public void set_NoticeMessage(String _NoticeMessage) {
        this._NoticeMessage = _NoticeMessage;
    }


    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        this.setContentView(R.layout.load);

        tv = this.findViewById(R.id.tv);
        tv.setText(_NoticeMessage);

        LinearLayout linearLayout = this
                .findViewById(R.id.LinearLayout);
        Drawable drawable = linearLayout.getBackground();
        // An alpha of 210 out of 255 leaves the layout background slightly see-through.
        drawable.setAlpha(210);



    }

}
