/*
 * Shows a ProgressDialog whose text is msg, or the default 请稍候 when msg is null. setMsg may be
 * called before or after the dialog exists. Before, the text is stored and used when
 * onCreateDialog builds the dialog. After, the live dialog is updated at once.
 */
package com.obdevio.callwo.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class LoadingDialog extends DialogFragment {

    String msg;

    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());

        if(msg != null)
            dialog.setMessage(msg);
        else
            dialog.setMessage("请稍候");

        return dialog;
    }

    public void setMsg(String msg){
        this.msg = msg;

        if(dialog != null)
            dialog.setMessage(msg);
    }
}
