/*
 * Shows a notice that wraps the time stored by Preferences.getForceLogoutTime between two string
 * resources, then updates the preferences with false and the current time while the dialog is
 * being built. Its single button just dismisses the dialog, and the dismiss listener only writes a
 * log line.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.receiver.GeTuiPushReceiver;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;

public class ForceLogoutDialog extends DialogFragment {

    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.i("zxxtag","ForceLogoutDialog onCreateDialog");
        final Dialog forceDialog = new Dialog(mActivity, R.style.DialogBase);
        // The layout is set by resource id, so views are looked up on the dialog itself rather
        // than on an inflated view.
        forceDialog.setContentView(R.layout.dialog_forcelogout);

        TextView textNotice = (TextView) forceDialog.findViewById(R.id.id_text_force_logout);
        // Notice text is built from head + formatted time + tail resources
        String dialogNotice = getResources().getString(R.string.force_logout_head) +
                                GeTuiPushReceiver.formatTime(Preferences.getForceLogoutTime()) +
                                getResources().getString(R.string.force_logout_tail);
        textNotice.setText(dialogNotice);
        // This runs on every creation, after the stored time has been read above, so the notice
        // shows the value that was there before this call.
        Preferences.setForceLogout(false,System.currentTimeMillis());

        forceDialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Unlike the other dialogs here, a touch outside closes this one.
        forceDialog.setCanceledOnTouchOutside(true);
        forceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Logger.i("zxxtag","ForceLogoutDialog Dismiss ");
            }
        });

        return forceDialog;
    }
}
