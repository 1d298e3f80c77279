package com.norsanix.wendaolesson;

/**
 * A presenter of the MVP pattern. start loads what its view shows.
 */
public interface BasePresenter {

    void start();

}
