package com.norsanix.wendaolesson.study;

import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsanix.wendaolesson.utils.WKConst;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser's part for the question page (assets/html.zip, QuestionFramePhone.html), whose script
 * does not run under Robolectric: the page's calls are answered as its functions do, later, as a
 * web view answers them. The page shows one question (its render JSON) and keeps the student's
 * choice as a bit mask.
 */
@Implements(WebView.class)
public class QuestionPage extends ShadowWebView {
    private final List<Object[]> mCalls = new ArrayList<>();
    private final Map<String, Boolean> mVisible = new HashMap<>();
    private JsonObject mQuestion;
    private int mObjective;
    private boolean mAnswerLoaded;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        mCalls.add(new Object[] {script, callback});
    }

    /** The page the app loads is found in the workspace (/sdcard holding it) and loads. */
    void open() {
        String url = getLastLoadedUrl();
        assertTrue(url, new File(new File(WKConst.WORKSPACE).getParent(), url.replace("file:///sdcard/", "")).isFile());
        getWebViewClient().onPageStarted((WebView) realView, url, null);
        getWebViewClient().onPageFinished((WebView) realView, url);
    }

    /** Runs the calls made so far, answering each one's callback. */
    @SuppressWarnings("unchecked")
    void serve() {
        while (!mCalls.isEmpty()) {
            Object[] call = mCalls.remove(0);
            String result = run((String) call[0]);
            if (call[1] != null) {
                ((ValueCallback<String>) call[1]).onReceiveValue(result);
            }
        }
    }

    private String run(String script) {
        String function = script.substring(0, script.indexOf('('));
        JsonArray args = JsonParser.parseString(
                "[" + script.substring(function.length() + 1, script.lastIndexOf(')')) + "]").getAsJsonArray();
        switch (function) {
            case "loadQuestions":
                mQuestion = JsonParser.parseString(args.get(0).getAsString()).getAsJsonArray().get(0).getAsJsonObject();
                mObjective = 0;
                mAnswerLoaded = false;
                return "true";
            case "loadAnswer":
                String answer = args.get(0).getAsString();
                mObjective = answer.isEmpty() ? 0 : JsonParser.parseString(answer).getAsJsonArray().get(0)
                        .getAsJsonObject().getAsJsonArray("Items").get(0).getAsJsonObject().get("Objective").getAsInt();
                mAnswerLoaded = true;
                return "true";
            case "saveAnswer":
                return "{\"Data\":[{\"Items\":[{\"Objective\":" + mObjective + "}]}]}";
            case "setHideenOrShow2":
                JsonParser.parseString(args.get(0).getAsString()).getAsJsonObject().entrySet()
                        .forEach(e -> mVisible.put(e.getKey(), e.getValue().getAsBoolean()));
                return "true";
            case "initSelectBtn":
                mObjective = 0;
                return "true";
            default:
                return "null";
        }
    }

    /** The student taps option i (0 is A): a multiple choice toggles it, the others keep one. */
    void choose(int i) {
        if (mVisible.getOrDefault("Select", true)) {
            mObjective = mQuestion.get("Multiple").getAsBoolean() ? mObjective ^ (1 << i) : 1 << i;
        }
    }

    /** The name of the question shown once its answer has loaded and no call waits, else null. */
    String shown() {
        return mAnswerLoaded && mCalls.isEmpty() ? mQuestion.get("Name").getAsString() : null;
    }

    int objective() {
        return mObjective;
    }

    boolean visible(String part) {
        return mVisible.getOrDefault(part, false);
    }
}
