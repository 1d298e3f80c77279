/*
 * Shows the outcome of a points exchange in a two-button dialog and reports button presses to the
 * host activity. Callers configure it through one of three setResult overloads. Before the
 * fragment is added, each overload stores its values as arguments, which onCreate copies into
 * fields and onCreateDialog turns into the title, body text and button labels. Once the fragment
 * is added, the two points overloads write the fields and the inflated views directly. The host
 * activity must implement DialogResultCallback: onAttach casts it, and both buttons call it with a
 * result code, the origin code and the target id.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;

public class MyVouchersDialogFragment extends DialogFragment {

  /**
   * Argument keys shared by the setResult overloads and onCreate; a value must be read back under
   * the same key it was stored with.
   */
  private static final String KEY_CANCEL = "cancel";
  private static final String KEY_OK = "ok";
  private static final String KEY_MESSAGE = "msg";
  private static final String KEY_IS_TOAST = "is_toast";

  private int mCostPoints;
  private int mCurrentPoints;
  private boolean mIsSuccess = true;
  private TextView mText;
  private TextView mTvSecondText;
  private TextView mTvContentText;

  private DialogResultCallback mCallback;
  private Activity mActivity;
  private String mToId;
  private int mFrom;
  private static final String KEY_IS_SUCCESS = "is_success";
  private static final String KEY_TO_ID = "to_id";
  private static final String KEY_COST = "cost";
  private static final String KEY_CURRENT = "current";
  private static final String KEY_FROM = "from";
  private String mMessage = "";
  private String mCancelStr = "";
  private String mOkStr = "";
  /**
   * These result codes go in the first callback argument, while the DIALOG_FROM_* origin codes go
   * in the second, so DIALOG_OK can equal DIALOG_FROM_VOUCHER and DIALOG_UNSUCCESS can equal
   * DIALOG_FROM_GIFT.
   */
  public static final int DIALOG_CANCEL = 0;
  public static final int DIALOG_OK = 1;
  public static final int DIALOG_FROM_VOUCHER = 1;
  public static final int DIALOG_FROM_GIFT = 2;
  public static final int DIALOG_UNSUCCESS = 2;
  /**
   * Set only by the message-and-labels overload; on failure it switches the title to the
   * unable-to-exchange text and hides the second line.
   */
  private boolean mIsToast = false;

  /**
   * Before the fragment is added, only a new argument bundle is set, and the text is built later
   * in onCreateDialog. Once added, the fields and the views from onCreateDialog are updated at
   * once. Each call replaces the whole argument bundle, so labels stored by another overload are
   * dropped.
   */
  public void setResult(boolean isSuccess, int costPoints, int currentPoints, int from,
      String toId) {
    if (isAdded()) {
      mIsSuccess = isSuccess;
      mCostPoints = costPoints;
      mCurrentPoints = currentPoints;
      mFrom = from;
      mToId = toId;
      if (isSuccess) {
        // The format string receives cost first and balance second, so cost 50 and balance 120
        // fill its two placeholders in that order.
        mMessage = String.format(CourseApplication.getContext()
                .getString(R.string.str_point_cost_info),
            costPoints, currentPoints);
        mText.setText(CourseApplication.getContext().getString(R.string.str_exchange_success));
        mTvSecondText.setVisibility(View.GONE);
      } else {
        mMessage = String.format(CourseApplication.getContext()
                .getString(R.string.str_cost_point_not_enough),
            costPoints, currentPoints);
        // Failure turns the title red and shows the second text line under it.
        mText.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_red));
        mText.setText(CourseApplication.getContext().getString(R.string.str_point_not_enough));
        mTvSecondText.setVisibility(View.VISIBLE);
      }
      mTvContentText.setText(mMessage);
    } else {
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_COST, costPoints);
      bundle.putInt(KEY_CURRENT, currentPoints);
      bundle.putBoolean(KEY_IS_SUCCESS, isSuccess);
      bundle.putInt(KEY_FROM, from);
      bundle.putString(KEY_TO_ID, toId);
      setArguments(bundle);
    }
  }

  /**
   * Takes a caller-supplied message and sets the toast flag, so on failure onCreateDialog shows
   * the message as given. On success onCreateDialog replaces it with the points sentence, whose
   * cost and balance this overload never stores, so both read back as 0. When already added, only
   * the fields change, not the visible views.
   */
  public void setResult(boolean isSuccess, String messsage, int from, String cancel, String ok) {
    if (isAdded()) {
      mIsSuccess = isSuccess;
      mFrom = from;
      mCancelStr = cancel;
      mOkStr = ok;
      mIsToast = true;
      mMessage = messsage;
    } else {
      Bundle bundle = new Bundle();
      bundle.putBoolean(KEY_IS_SUCCESS, isSuccess);
      bundle.putInt(KEY_FROM, from);
      bundle.putString(KEY_MESSAGE, messsage);
      bundle.putString(KEY_CANCEL, cancel);
      bundle.putString(KEY_OK, ok);
      bundle.putBoolean(KEY_IS_TOAST, true);
      setArguments(bundle);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The context is kept as an Activity for building the dialog, inflating and looking up
    // colours. If it does not implement DialogResultCallback, attaching fails with a
    // ClassCastException.
    mActivity = (Activity) context;

    try {
      mCallback = (DialogResultCallback) mActivity;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          mActivity.toString() + " must implement OnArticleSelectedListener");
    }
  }

  /**
   * Same flow as the first points overload, but it also carries the cancel and OK button labels.
   */
  public void setResult(boolean isSuccess, int costPoints, int currentPoints, int from,
      String toId,
      String cancel, String ok) {
    if (isAdded()) {
      mIsSuccess = isSuccess;
      mCostPoints = costPoints;
      mCurrentPoints = currentPoints;
      mFrom = from;
      mToId = toId;
      mCancelStr = cancel;
      mOkStr = ok;
      if (isSuccess) {
        mMessage = String.format(CourseApplication.getContext()
                .getString(R.string.str_point_cost_info),
            costPoints, currentPoints);
        mText.setText(CourseApplication.getContext().getString(R.string.str_exchange_success));
        mTvSecondText.setVisibility(View.GONE);
      } else {
        mMessage = String.format(CourseApplication.getContext()
                .getString(R.string.str_cost_point_not_enough),
            costPoints, currentPoints);
        mText.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_red));
        mText.setText(CourseApplication.getContext().getString(R.string.str_point_not_enough));
        mTvSecondText.setVisibility(View.VISIBLE);
      }
      mTvContentText.setText(mMessage);

    } else {
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_COST, costPoints);
      bundle.putInt(KEY_CURRENT, currentPoints);
      bundle.putBoolean(KEY_IS_SUCCESS, isSuccess);
      bundle.putInt(KEY_FROM, from);
      bundle.putString(KEY_TO_ID, toId);
      bundle.putString(KEY_CANCEL, cancel);
      bundle.putString(KEY_OK, ok);
      setArguments(bundle);
    }

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Copies every argument into fields; keys the chosen overload did not store come back as
    // false, 0 or null.
    Bundle bundle = getArguments();
    mIsSuccess = bundle.getBoolean(KEY_IS_SUCCESS);
    mCostPoints = bundle.getInt(KEY_COST);
    mCurrentPoints = bundle.getInt(KEY_CURRENT);
    mFrom = bundle.getInt(KEY_FROM);
    mToId = bundle.getString(KEY_TO_ID);
    mCancelStr = bundle.getString(KEY_CANCEL);
    mOkStr = bundle.getString(KEY_OK);
    mMessage = bundle.getString(KEY_MESSAGE);
    mIsToast = bundle.getBoolean(KEY_IS_TOAST);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Everything shown here comes from the fields, so it reflects whichever setResult overload
    // supplied the arguments.
    Dialog dialog = new Dialog(mActivity, R.style.DialogBase);
    View contentView =
        LayoutInflater.from(mActivity).inflate(R.layout.dialog_exchange_vouchers_result, null);
    dialog.setContentView(contentView);
    dialog.setCanceledOnTouchOutside(false);
    mText = (TextView) contentView.findViewById(R.id.tv_title);
    mTvSecondText = (TextView) contentView.findViewById(R.id.text_second);
    mTvContentText = (TextView) contentView.findViewById(R.id.text_content);
    Button btnOk = (Button) contentView.findViewById(R.id.button_ok);
    btnOk.setText(mOkStr);
    // This first OK listener is replaced in both branches below; the cancel listener stays as set.
    btnOk.setOnClickListener(v -> mCallback.onResultCallback(DIALOG_OK, mFrom, mToId));
    Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
    btnCancel.setText(mCancelStr);
    btnCancel.setOnClickListener(v -> mCallback.onResultCallback(DIALOG_CANCEL, mFrom, mToId));

    // On success the body is always rebuilt from cost and balance, overriding any message that
    // came in through the arguments.
    if (mIsSuccess) {
      mMessage = String.format(CourseApplication.getContext()
              .getString(R.string.str_point_cost_info),
          mCostPoints, mCurrentPoints);
      mText.setText(R.string.str_exchange_success);
      mTvSecondText.setVisibility(View.GONE);
      btnOk.setOnClickListener(v -> mCallback.onResultCallback(DIALOG_OK, mFrom, mToId));
    } else {
      mText.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_red));
      String content = mIsToast ? CourseApplication.getContext().getString(R.string.str_unable_exchange)
          : CourseApplication.getContext().getString(R.string.str_point_not_enough);
      mText.setText(content);
      mTvSecondText.setVisibility(mIsToast ? View.GONE: View.VISIBLE);
      // On failure, OK reports DIALOG_UNSUCCESS rather than DIALOG_OK.
      btnOk.setOnClickListener(v -> mCallback.onResultCallback(DIALOG_UNSUCCESS, mFrom, mToId));
    }
    mTvContentText.setText(mMessage);
    return dialog;
  }

  /**
   * Implemented by the host activity. result is a DIALOG_* result code, from is the origin code
   * given to setResult, and toId is the target id passed through unchanged.
   */
  public interface DialogResultCallback {

    void onResultCallback(int result, int from, String toId);

  }

}
