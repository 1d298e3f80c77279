/*
 * Loads the user's VIP status and the VIP price list in the background when started, and places a
 * VIP order on request. Each operation runs an AsyncTask on a shared pool: doInBackground calls a
 * Parser method that fills an ErrorHandler and stores the parsed model in a field, and
 * onPostExecute passes that field to the view only if parsing succeeded and the view is still
 * active.
 */
package com.norsanix.wendaolesson.vip;

import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.model.VipOrderInfo;
import com.norsanix.wendaolesson.model.VipPriceInfo;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VipPresenter implements VipContract.Presenter {
    private VipContract.View mVipView;

    /**
     * Static, so every presenter instance shares these two threads; the two loads from start can
     * run at once, and any further task queues until a thread is free.
     */
    private static final ExecutorService sExecutor
            = Executors.newFixedThreadPool(2);

    /**
     * Each field is written by one kind of task's doInBackground and read by that task's
     * onPostExecute.
     */
    private VipMyInfo mMyInfo;
    private VipPriceInfo mPriceInfo;
    private VipOrderInfo mOrderInfo;

    public VipPresenter(VipContract.View view) {
        mVipView = view;
    }

    @Override
    public void start() {
        // Both loads are submitted without waiting, so showMyVipInfo and showVipContent may arrive
        // in either order.
        loadMyInfo();
        loadVipInfo();
    }

    private void loadMyInfo() {
        AsyncTask<Void, Void, ErrorHandler> loadMyTask
                = new AsyncTask<Void, Void, ErrorHandler>() {
            @Override
            protected ErrorHandler doInBackground(Void params) {
                ErrorHandler error = new ErrorHandler();
                mMyInfo = Parser.parseVipMyInfo(error);
                return error;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                // On failure, or once the view is inactive, the result is dropped and the view is
                // not told.
                if (results.success() && mVipView.isActive()) {
                    mVipView.showMyVipInfo(mMyInfo);
                }
            }
        };
        loadMyTask.execute(sExecutor, null);
    }

    private void loadVipInfo() {
        AsyncTask<Void, Void, ErrorHandler> loadVipTask
                = new AsyncTask<Void, Void, ErrorHandler>() {

            @Override
            protected ErrorHandler doInBackground(Void params) {
                ErrorHandler error = new ErrorHandler();
                mPriceInfo = Parser.parseVipPriceInfo(error);
                return error;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                if (results.success() && mVipView.isActive()) {
                    mVipView.showVipContent(mPriceInfo);
                }
            }
        };
        loadVipTask.execute(sExecutor, null);
    }

    @Override
    public void submitOrder(final String vipId) {
        AsyncTask<Void, Void, ErrorHandler> submitTask
                = new AsyncTask<Void, Void, ErrorHandler>() {

            @Override
            protected ErrorHandler doInBackground(Void params) {
                ErrorHandler error = new ErrorHandler();
                // vipId is final so the anonymous task can capture it and pass it to the parser.
                mOrderInfo = Parser.parseVipOrderInfo(error, vipId);
                return error;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                if (results.success() && mVipView.isActive()) {
                    PaymentInfo info = new PaymentInfo();
                    // The pay serial number and price from the order response become the
                    // PaymentInfo handed to the order page.
                    info.mPaymentNumber = mOrderInfo.getData().getPaySn();
                    // Float.valueOf throws NumberFormatException unless the price is decimal text,
                    // e.g. "1990" (fen) gives 1990f.
                    info.mTotalPrice = Float.valueOf(
                            mOrderInfo.getData().getPrice());

                    mVipView.turnOrderPage(info);
                }
            }
        };
        submitTask.execute(sExecutor, null);
    }
}
