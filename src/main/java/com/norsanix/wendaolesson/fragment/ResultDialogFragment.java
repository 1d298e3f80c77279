/*
 * Shows a dialog with one message and OK and cancel buttons, and reports the OK press to the
 * hosting activity. The host must implement DialogResultCallback, which onAttach enforces.
 * setContent either updates the live text when the fragment is already added, or stores the mode
 * and content in arguments that onCreate reads back before onCreateDialog builds the view. In
 * FROM_WANT_CONSULT mode the content is a number formatted into the call-teacher message; other
 * modes show the content unchanged.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

/**
 * show result Dialog like purchase hint
 */
public class ResultDialogFragment extends DialogFragment
{
    /**
     * Only FROM_WANT_CONSULT is handled specially; any other value, including the two below, takes
     * the default path.
     */
    public static final int FROM_WANT_CONSULT = -1;
    public static final int FROM_ADD_COURSE = 0;
    public static final int FROM_BUY_COURSE = 1;
    private static final String KEY_FROM = "from";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_CONTENT = "content";
    private DialogResultCallback mCallback;
    private String mNumber = "xxxxxxxxxxx";
    private String mContent = "";
    /**
     * Defaults to consult mode, so a dialog shown without setContent formats mNumber into the call
     * message.
     */
    private int mFrom = FROM_WANT_CONSULT;
    private Activity mActivity;
    private TextView mTextView;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mActivity = (Activity) context;
        // A host that does not implement the callback makes the cast fail; the exception is thrown
        // again with the activity's string in its message.
        try {
            mCallback = (DialogResultCallback) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    public interface DialogResultCallback
    {
        /**
         * @param from where the callback start. like: FROM_WANT_CONSULT
         * @param content which telephone number or other string
         */
        void onResultCallback(int from, String content);
    }

    /**
     * @param from what you want to used this dialog for
     * @param content the number you want to show or other string
     * note:
     *     if not added yet, the values are passed through arguments
     */
    public void setContent(int from, String content)
    {
        switch (from) {
            case FROM_WANT_CONSULT:
                // Once the fragment is added, the fields and text view are updated directly
                // instead of going through arguments.
                if (isAdded()) {
                    mFrom = from;
                    mNumber = content;
                    mTextView.setText(String.format(getString(R.string.str_call_teacher), content));
                } else {
                    // A new Bundle replaces any earlier arguments, so only the last call before
                    // adding counts, and it holds only this mode's key.
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_FROM, from);
                    bundle.putString(KEY_NUMBER, content);
                    setArguments(bundle);
                }
                break;
            default:
                if (isAdded()) {
                    mFrom = from;
                    mContent = content;
                    mTextView.setText(mContent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_FROM, from);
                    bundle.putString(KEY_CONTENT, content);
                    setArguments(bundle);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString returns null for a missing key, so in consult mode mContent becomes
            // null, and in other modes mNumber becomes null.
            mNumber = bundle.getString(KEY_NUMBER);
            mContent = bundle.getString(KEY_CONTENT);
            mFrom = bundle.getInt(KEY_FROM);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Builds a plain Dialog with its own style and layout, and keeps the text view so
        // setContent can change it later.
        Dialog dialog = new Dialog(mActivity, R.style.DialogBase);
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_result_base, null);
        dialog.setContentView(contentView);
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        mTextView = (TextView) contentView.findViewById(R.id.text_content);
        if (mFrom == FROM_WANT_CONSULT) {
            mTextView.setText(String.format(getString(R.string.str_call_teacher), mNumber));
        } else {
            mTextView.setText(mContent);
        }
        Button ok = (Button) contentView.findViewById(R.id.button_ok);
        ok.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // OK sends the number in consult mode and the content otherwise, then dismisses
                // without needing saved state.
                if (mFrom == FROM_WANT_CONSULT) {
                    mCallback.onResultCallback(mFrom, mNumber);
                } else {
                    mCallback.onResultCallback(mFrom, mContent);
                }
                dismissAllowingStateLoss();
            }
        });
        Button cancel = (Button) contentView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }
}
