package com.gardanex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in: dialogs of the face SDK (only what its callers use).
 */
public class HWFaceDialogFactory {

    public static Dialog getSimpleMsgDialog(Context context, String msg) {
        return new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .create();
    }
}
