package com.norsanix.wendaolesson.vip;

import com.norsanix.wendaolesson.BasePresenter;
import com.norsanix.wendaolesson.BaseView;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.model.VipPriceInfo;

/**
 * Pairs the VIP view and presenter. The view sends the chosen plan id through submitOrder, and
 * turnOrderPage takes payment info to open the payment screen.
 */
interface VipContract {

    interface View extends BaseView<Presenter> {

        void showVipContent(VipPriceInfo vipPriceInfo);

        void turnOrderPage(PaymentInfo paymentInfo);

        boolean isActive();

        void showMyVipInfo(VipMyInfo vipMyInfo);


    }

    interface Presenter extends BasePresenter {

        void submitOrder(String vipId);

    }

}
