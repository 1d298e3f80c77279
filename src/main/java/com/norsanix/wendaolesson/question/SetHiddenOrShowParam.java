/*
 * Serializes a map of page element names to booleans into the JSON that setHideenOrShow2 expects,
 * e.g. {"Answer":true}. The constants name the keys that NewQuestionView sends.
 */
package com.norsanix.wendaolesson.question;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * setHideenOrShow2 所用的显隐控制参数
 */
class SetHiddenOrShowParam {

    static final String ANSWER = "Answer";
    static final String EXPLAIN = "Explain";
    static final String PAGE_BTN_LEFT = "FanyebtnLeft";
    static final String PAGE_BTN_RIGHT = "FanyebtnRight";
    static final String SELECT = "Select";
    static final String STUDENT_ANSWER = "StudentAnswer";
    static final String TITLE = "Title";

    static String getJson(HashMap<String, Boolean> hashMap) {
        Gson gson = new Gson();
        return gson.toJson(hashMap);
    }
}
