/*
 * Collects a voucher code from the user, runs the exchange request in the background and reports
 * each step to the host activity through VouchersEditDialogCallback. setData stores the voucher
 * id, target id and button labels, as arguments before the fragment is added or directly in fields
 * afterwards. onCreate reads the arguments with defaults, and onCreateDialog wires the buttons.
 * Pressing OK first reports DIALOG_OK, then starts a task whose result code selects the success,
 * not-enough or failure callback.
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
import android.widget.EditText;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.PointsMallVouchersFragment.Result;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyVouchersEditDialogFragment extends DialogFragment {

  /**
   * The first two codes report button presses, and the last three report the outcome of the
   * exchange.
   */
  public static final int DIALOG_CANCEL = 0;
  public static final int DIALOG_OK = 1;
  public static final int DIALOG_RESULT_FAIL = 2;
  public static final int DIALOG_RESULT_SUCCESS = 3;
  public static final int DIALOG_RESULT_NOT_ENOUGH = 4;
  private static final String KEY_ID = "id";
  private static final String KEY_CANCEL = "cancel";
  private static final String KEY_OK = "ok";
  private static final String KEY_TO_ID = "to_id";
  private String mVouchersId;
  private String mToId;
  private String mCancel;
  private String mOk;
  private AsyncTask<Void, Void, Result> mExchangeTask;
  private EditText mEditTextCode;
  private VouchersEditDialogCallback mCallback;
  /**
   * Single worker thread handed to each exchange task when it is executed.
   */
  private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
  public interface VouchersEditDialogCallback {
    /**
     * The fourth argument carries the target id for every status except DIALOG_RESULT_FAIL, where
     * it carries the response message or a fallback text.
     */
    void onCallback(int status,int costPoints,int currentPoints,String message);
  }

  /**
   * Stores no labels, so onCreate falls back to the default cancel and confirm strings.
   */
  public void setData(String id, String toId) {
    if (isAdded()) {
      mVouchersId = id;
      mToId = toId;
    } else {
      Bundle bundle = new Bundle();
      bundle.putString(KEY_ID, id);
      bundle.putString(KEY_TO_ID, toId);
      setArguments(bundle);
    }
  }

  public void setData(String id, String toId,String cancel,String ok) {
    if (isAdded()) {
      mVouchersId = id;
      mToId = toId;
      mCancel = cancel;
      mOk = ok;
    } else {
      Bundle bundle = new Bundle();
      bundle.putString(KEY_ID, id);
      bundle.putString(KEY_TO_ID, toId);
      bundle.putString(KEY_CANCEL, cancel);
      bundle.putString(KEY_OK, ok);
      setArguments(bundle);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Activity activity = (Activity) context;
    try {
      mCallback = (VouchersEditDialogCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          activity.toString() + " must implement OnArticleSelectedListener");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Missing ids default to the string "0", and missing labels to the localized cancel and
    // confirm texts; for example, after setData("7", null), mToId becomes "0".
    mVouchersId = getArguments().getString(KEY_ID) == null ? "0" : getArguments().getString(KEY_ID);
    mToId = getArguments().getString(KEY_TO_ID) == null ? "0" : getArguments().getString(KEY_TO_ID);
    mCancel = getArguments().getString(KEY_CANCEL) == null ? getString(R.string.str_cancel) : getArguments().getString(KEY_CANCEL) ;
    mOk = getArguments().getString(KEY_OK) == null ? getString(R.string.str_confirm) : getArguments().getString(KEY_OK) ;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.DialogBase);
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_exchange_vouchers, null);
    dialog.setContentView(view);
    dialog.setCanceledOnTouchOutside(false);
    mEditTextCode = (EditText) view.findViewById(R.id.edit_vouchers_code);
    Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
    btnCancel.setText(mCancel);
    btnCancel.setOnClickListener(v -> {
      mCallback.onCallback(DIALOG_CANCEL,0,0, mToId);
    });
    Button btnOK = (Button) view.findViewById(R.id.button_ok);
    btnOK.setText(mOk);
    btnOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.onCallback(DIALOG_OK, 0, 0, mToId);
        // Read during the click on the main thread, while the fragment is attached, for later use
        // when the response is null or unrecognized.
        final String failMessage = getString(R.string.str_get_fail);
        mExchangeTask = new AsyncTask<Void, Void, Result>() {
          ErrorHandler mError;

          @Override
          protected Result doInBackground(Void p) {
            // Sends the voucher id together with the typed code; the code text is read when the
            // task runs, not when OK is pressed.
            return Parser.parseExchangeVouchers(mError, mVouchersId, mEditTextCode.getText().toString());
          }

          @Override
          protected void onPostExecute(Result results) {
            super.onPostExecute(results);
            // -1 stands for a null result and falls through to the failure branch.
            int resultCode = -1;
            if (results != null) {
              resultCode = results.getCode();
            }
            switch (resultCode) {
              // Code 0 means the exchange succeeded and 502 means too few points; both pass cost
              // and balance from the result's goods info.
              case 0:
                mCallback.onCallback(DIALOG_RESULT_SUCCESS,results.getGoodsInfo().getCostPoints(),results.getGoodsInfo().getCurrentPoints(),mToId);
                break;
              case 502:
                mCallback.onCallback(DIALOG_RESULT_NOT_ENOUGH,results.getGoodsInfo().getCostPoints(),results.getGoodsInfo().getCurrentPoints(),mToId);
                break;
              default:
                // Any other code, including -1, reports failure with zero points and the response
                // message, or the prepared fallback when there is no result.
                mCallback.onCallback(DIALOG_RESULT_FAIL,0,0,results != null ? results.getMessage(): failMessage);
                break;
            }
          }
        };
        // The task runs with mExecutor, so it gets the single worker thread created with the
        // fragment.
        mExchangeTask.execute(mExecutor,null);
      }
    });
    return dialog;
  }
}
