package com.norsanix.wendaolesson.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's points and available balance, mapped by Gson from the whole balance response.
 * Parser sets balance to -1 when the lookup fails.
 */
public class Balance {

    @SerializedName("points")
    private int mPoints;
    @SerializedName("balance")
    private float mBalance;

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        this.mPoints = points;
    }

    public float getBalance() {
        return mBalance;
    }

    public void setBalance(float balance) {
        this.mBalance = balance;
    }
}
