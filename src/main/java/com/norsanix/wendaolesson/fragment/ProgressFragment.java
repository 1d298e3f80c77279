/*
 * Shows a progress dialog with a text message that cannot be dismissed by touching outside it.
 * setMessage can be called before or after the fragment is added. Before, the text goes into the
 * arguments bundle; after, it updates the field, the existing arguments and the visible text.
 * onCreateDialog reads the message back from the arguments, so a recreated dialog shows the latest
 * text.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;

public class ProgressFragment extends DialogFragment {

    private Activity mActivity;
    private TextView mText;
    private String mMessage = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as the context for building the dialog and inflating its layout.
        mActivity = (Activity) context;
    }

    public void setMessage(CharSequence charSequence) {
        // Before the fragment is added, a new arguments bundle carrying only the message is set.
        if (isAdded()) {
            mMessage = charSequence.toString();
            final Bundle current = getArguments();
            if (current != null) {
                current.putString("message", mMessage);
            }
            if (mText != null) {
                mText.setText(charSequence);
            }
        } else {
            Bundle args = new Bundle();
            args.putString("message", charSequence.toString());
            setArguments(args);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(mActivity, R.style.DialogBase);
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        final View view = inflater.inflate(R.layout.dialog_progress, null);
        dialog.setContentView(view);
        mText = (TextView) view.findViewById(android.R.id.text1);
        final Bundle args = getArguments();
        // A message stored in the arguments wins over the field, which defaults to an empty
        // string.
        if (args != null && args.getString("message") != null) {
            mMessage = args.getString("message");
        }
        mText.setText(mMessage);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
