/*
 * Quiz question record, filled from a server JSON object by fromJSON or through the Gson names on
 * its fields. fromJSON reads most scalar fields directly and hands the nested my_answer value to
 * Gson to build a MyAnswer. An AnswerPackage can be attached later through its setter and is not
 * part of either JSON mapping. checkAnswer compares answers as bit sets.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.selvelio.wktkernel.AnswerPackage;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class Question {

    /** 未知类型 */
    public static final int TYPE_UNKNOWN            = 0;
    /** 单项选择题 */
    public static final int TYPE_SIGLE_CHOICE       = 1;
    /** 多项选择题 */
    public static final int TYPE_MULTI_CHOICE       = 2;
    /** 主观题 */
    public static final int TYPE_SUBJECTIVE         = 3;
    /** 单选投票题 */
    public static final int TYPE_SINGLE_VOTE        = 4;
    /** 多选投票题 */
    public static final int TYPE_MULTI_VOTE         = 5;
    /** 调查题 */
    public static final int TYPE_SURVEY             = 6;
    /** 判断题 */
    public static final int TYPE_JUDGMENT           = 7;
    /** 不定项选择 */
    public static final int TYPE_INDEFINITE_CHOICE  = 8;
    /** 复合型 */
    public static final int TYPE_COMPLEX  = 9;
    /** 听力型 */
    public static final int TYPE_LISTEN  = 10;

    @SerializedName(value = "questionId")
    public String mQuestionId;
    @SerializedName(value = "type")
    public int mType;
    @SerializedName(value = "name")
    public String mName;
    @SerializedName(value = "answer")
    public int mAnswer;
    @SerializedName(value = "myAnswer")
    public int mMyAnswer;
    @SerializedName(value = "isAnswer")
    public boolean mIsAnswered;
    @SerializedName(value = "teacher")
    public String mTeacher;
    @SerializedName(value = "publishTime")
    public String mPublishTime;
    @SerializedName(value = "fileName")
    public String mFileName;
    @SerializedName(value = "fileGuid")
    public String mFileGuid;
    @SerializedName(value = "answerTime")
    public String mAnswerTime;
    @SerializedName(value = "numbering")
    public int mNumbering;
    @SerializedName("fileVersion")
    public int mFileVersion = 1;
    @SerializedName(value = "mAnswer")
    public MyAnswer mAnswerEntity;

    /**
     * Returns true when every bit set in target is also set in answer. Answer 7 (binary 111)
     * against target 5 (101) gives 7 & 5 = 5, so true, while answer 4 against 5 gives 4, so false.
     * A target of 0 matches any answer.
     */
    public static boolean checkAnswer(int answer, int target) {
        if ((answer & target) == target) {
            return true;
        }
        return false;
    }

    /**
     * fromJSON does not set this; it is assigned only through setAnswerPackage.
     */
    private AnswerPackage mAnswerPackage;
    /**
     * Answer state that Gson parses from the my_answer value, with int and string fields keyed by
     * snake_case names. The question reaches it through mAnswerEntity.
     */
    public class MyAnswer {
        @SerializedName("is_answer")
        private int mIsAnswer;
        @SerializedName("is_correct")
        private int mIsCorrect;
        @SerializedName("package")
        private String mPackageX;
        @SerializedName("package_guid")
        private String mPackageGuid;

        public int getIsCorrect() {
            return mIsCorrect;
        }

        public void setIsCorrect(int isCorrect) {
            mIsCorrect = isCorrect;
        }

        public int getIsAnswer() {
            return mIsAnswer;
        }

        public void setIsAnswer(int isAnswer) {
            mIsAnswer = isAnswer;
        }

        public String getPackageX() {
            return mPackageX;
        }

        public void setPackageX(String packageX) {
            mPackageX = packageX;
        }

        public String getPackageGuid() {
            return mPackageGuid;
        }

        public void setPackageGuid(String packageGuid) {
            mPackageGuid = packageGuid;
        }
    }

    public AnswerPackage getAnswerPackage() {
        return mAnswerPackage;
    }

    public void setAnswerPackage(AnswerPackage answerPackage) {
        mAnswerPackage = answerPackage;
    }

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_ANSWER = "answer";
    private static final String KEY_TEACHER = "publisher";
    private static final String KEY_PUBLISH_TIME = "publish_time";
    private static final String KEY_FILE_NAME = "file";
    private static final String KEY_FILE_GUID = "guid";
    private static final String KEY_MY_ANSWER = "my_answer";
    private static final String KEY_ANSWER_TIME = "answer_time";

    /**
     * Keys are read in a fixed order, and the first missing one throws a JSONException, leaving
     * that field and every later field at its default. The error is logged and the partial
     * question is still returned. fromJSON never sets mMyAnswer, mIsAnswered or mNumbering.
     */
    public static Question fromJSON(JSONObject json) {
        Question question = new Question();
        try {
            question.mQuestionId = json.getString(KEY_ID);
            question.mType = json.getInt(KEY_TYPE);
            question.mName = json.getString(KEY_NAME);
            question.mAnswer = json.getInt(KEY_ANSWER);
            question.mTeacher = json.getString(KEY_TEACHER);
            question.mPublishTime = json.getString(KEY_PUBLISH_TIME);
            question.mFileName = json.getString(KEY_FILE_NAME);
            question.mFileGuid = json.getString(KEY_FILE_GUID);
            Gson gson = new Gson();

            // getString returns the my_answer value as JSON text even when it is a nested object,
            // and Gson parses that text into MyAnswer.
            question.mAnswerEntity = gson.fromJson(json.getString(KEY_MY_ANSWER), MyAnswer.class);
            question.mAnswerTime = json.getString(KEY_ANSWER_TIME);
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
        return question;
    }
}
