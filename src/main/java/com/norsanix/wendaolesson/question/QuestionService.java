/*
 * Sets up a NewQuestionView to load a local question page and tracks whether that page has
 * finished loading. The constructor runs init, installs a WebViewClient whose onPageStarted clears
 * mLoadFlag and whose onPageFinished sets it and notifies the IHtmlLoadCallBack, registers this
 * object as appDownloader, then loads the HTML from the sdcard path. setQuestion clears the page
 * content and loads new questions only once mLoadFlag is set.
 */
package com.norsanix.wendaolesson.question;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsanix.wendaolesson.utils.Logger;

public class QuestionService {

    private static final String WEB_VIEW = "WEB_VIEW";

    private final NewQuestionView mNewQuestionView;

    private boolean mLoadFlag;

    @SuppressLint({"SdCardPath", "JavascriptInterface", "AddJavascriptInterface"})
    public QuestionService(NewQuestionView mNewQuestionView, IHtmlLoadCallBack callBack) {
        this.mNewQuestionView = mNewQuestionView;
        this.mNewQuestionView.init();
        this.mNewQuestionView.setWebChromeClient(new WebChromeClient());
        this.mNewQuestionView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadFlag = false;
            }

            @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadFlag = true;
                callBack.loadFinish();
            }
        });
        // Registered before loadUrl so that the page loaded below sees window.appDownloader.
        mNewQuestionView.addJavascriptInterface(QuestionService.this, "appDownloader");
        String html = "/WDSC/html/QuestionFramePhone.html";
        mNewQuestionView.loadUrl("file:///sdcard/" + html);


    }

    public interface IHtmlLoadCallBack {
        void loadFinish();
    }

    public void setQuestion(String questionStr) {

        mNewQuestionView.clearQueContent(value -> Logger.d("QuestionService", value));
        // Before onPageFinished, or when questionStr is null, only the clear runs and no questions
        // are loaded.
        if (questionStr != null && mLoadFlag) {
            mNewQuestionView.loadQuestions("[" + questionStr + "]", value -> Logger.d(WEB_VIEW, value));
        }
    }

}
