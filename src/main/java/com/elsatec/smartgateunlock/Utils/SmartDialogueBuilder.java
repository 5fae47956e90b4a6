/*
 * Wraps one QMUI tip dialog per builder, and each call reuses it: loadingDialog and WaitingDialog
 * each swap in a layout, fill its text (loading also sets an image), set whether it can be
 * cancelled and show it. dismissDialog and isShowing act on that same dialog, so a builder shows
 * only one message at a time.
 */
package com.elsatec.smartgateunlock.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.elsatec.smartgateunlock.R;

public class SmartDialogueBuilder {

    private Context context;
    private QMUITipDialog dialog;

    public SmartDialogueBuilder(Context context) {
        this.context = context;

        dialog = new QMUITipDialog(context);
    }

    public void loadingDialog(String loader_message, boolean cancellable, Drawable drawable) {

        // The layout must be set before the findViewById lookups below, or those views are not
        // there to find.
        dialog.setContentView(R.layout.custom_tip_dialog_loading);

        TextView loader = dialog.findViewById(R.id.loading_text);
        ImageView imageView = dialog.findViewById(R.id.idDrawable);
        imageView.setImageDrawable(drawable);
        loader.setText(loader_message);

        dialog.create();
        dialog.setCancelable(cancellable);

        dialog.show();
    }


    public void WaitingDialog(String loader_message, boolean cancellable){

        dialog.setContentView(R.layout.custom_waiting_dialogue);

        TextView loader = dialog.findViewById(R.id.loading_text);
        loader.setText(loader_message);

        dialog.setCancelable(cancellable);
        dialog.create();
        dialog.show();
    }

    public void dismissDialog () {
        // If the dialog is already hidden the call does nothing, so calling it twice is harmless.
        if (null != dialog && dialog.isShowing())
            dialog.dismiss();
    }

    public boolean isShowing () {
        if (null != dialog)
            return dialog.isShowing();
        else
            return false;
    }
}
