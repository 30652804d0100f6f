package com.lormedor.pricechecker;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Tells the layout of the sheet that LocalDBHelper.importDB reads; OK dismisses it, and the
 * caller's dismiss listener goes on to the file picker.
 */
public class DialogExcelSettings extends SweetAlertDialog {

    public DialogExcelSettings(Context context) {
        super(context, SweetAlertDialog.NORMAL_TYPE);
        setTitleText(context.getString(R.string.import_from_excel))
                .setContentText(context.getString(R.string.excel_settings))
                .setConfirmButton(context.getString(R.string.ok), new OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .show();
    }
}
