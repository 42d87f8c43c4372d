/*
 * Shows a message dialog built from a map's "title" and "content" entries and reports the choice
 * to a callback, true for confirm and false for cancel. The cancel button is optional.
 */
package com.belberex.hp.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.belberex.hp.R;
import com.belberex.hp.util.http.GeneralCallback;
import com.belberex.hp.view.dialog.BaseDialog;
import com.belberex.hp.view.dialog.MessageDialog;

import java.util.Map;

public class DialogUtil {
    
    /**
     * callBack must not be null, because each button calls it; a missing map key gives a null
     * title or message.
     */
    public static void showMessageDialog(Activity activity, Map<String, String> dialogInfo, final boolean showCancle, final GeneralCallback callBack) {
        String title = dialogInfo.get("title");
        String msg = dialogInfo.get("content");
        MessageDialog dialog = new MessageDialog(activity, title, msg);
        dialog.setPositiveButton(activity.getString(R.string.message_dialog_confirm), new BaseDialog.OnDialogButtonClickListener() {
            @Override
            public void onClick(Dialog dialog, View v) {
                callBack.getReturn(true);
            }
        });
        // Without a cancel button, the callback can only receive true.
        if(showCancle) {
            dialog.setNegativeButton(activity.getString(R.string.message_dialog_cancle), new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    callBack.getReturn(false);
                }
            });
        }
        dialog.setCancelable(false);
        dialog.showDialog();
    }
}
