// Stand-in for the QQ open SDK's IUiListener (sign-in service), written from this app's callers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
