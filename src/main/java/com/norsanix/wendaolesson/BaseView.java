package com.norsanix.wendaolesson;

/**
 * A view of the MVP pattern, bound to its presenter by setPresenter.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

}
