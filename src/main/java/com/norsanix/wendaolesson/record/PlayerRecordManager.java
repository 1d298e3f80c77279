/*
 * Turns player callbacks into playback records and keeps them in one JSON file under the
 * workspace. The singleton registers itself as the builder's record listener in init. onOpen
 * starts a PlayerRecord; onResume and onPause create, extend or close a PlayerSegment by comparing
 * player positions; onClose adds the last segment and writes the record if at least one segment
 * was kept. The synchronized instance methods share the current record and segment.
 * recordStringLog rewrites the file as {"RecordList":[...]}, getRecord waits for the shared queue
 * to empty before reading the file back, and clearRecordJson deletes it.
 */
package com.norsanix.wendaolesson.record;

import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.player.MCPlayerBuilder;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerRecordManager implements MCPlayerBuilder.OnRecordListener {

    private PlayerRecord mPlayerRecord = null;
    private PlayerSegment mPlayerSegment = null;
    /**
     * A segment is kept only if end minus begin exceeds this: begin 1000 with end 6000 is dropped,
     * while end 6001 is kept.
     */
    private static final int VALIDDURATION = 5000;
    private MCPlayerBuilder mBuilder;
    private LessonInfo mLesson;
    private static PlayerRecordManager sInstance = null;
    private static final Object LOCK = new Object();

    /**
     * A resume more than 200 past the stored end starts a new segment, and smaller forward gaps
     * continue the current one.
     */
    private static final int MIN_SEGMENT_BETWEEN_TIME = 200; //定义段对象的播放间隔要多长
    /**
     * File contents of 10 characters or fewer are treated as empty, and a fresh RecordList is
     * written instead.
     */
    private static final int LOG_MIN_VALID_LENGTH = 10;
    /**
     * Once the stored list has more than 5 entries it is replaced by an empty array before the new
     * record goes in, so a write leaves at most 6 entries.
     */
    private static final int MAX_RECROD_ARRAY_LENGTH = 5;
    /**
     * Holds JSON strings; RecordThread drains it through recordStringLog, and getRecord polls it
     * until it is empty.
     */
    public static  ConcurrentLinkedQueue sTempQueue = new ConcurrentLinkedQueue();
    public static final String FILEPATH = WKConst.WORKSPACE + "/record/record.rd";

    /**
     * Creation happens under LOCK, so concurrent first calls still get one shared instance.
     */
    public static PlayerRecordManager getInstance() {
        synchronized (LOCK) {
            if (null == sInstance) {
                sInstance = new PlayerRecordManager();
            }
        }
        return sInstance;
    }

    public void init(MCPlayerBuilder builder) {
        mBuilder = builder;
        // Without this registration the player's open, close, resume and pause events never reach
        // this manager.
        mBuilder.setRecordListener(this);
    }

    /**
     * Saves the current record, then opens a new one for the same lesson, so the token read by
     * open belongs to the current user.
     */
    public void switchUser(){
        if(mPlayerRecord != null){
            close();
        }
        if(mLesson != null){
            open(mLesson);
        }
    }

    /**
     * 开启视频播放
     *
     * @param lesson
     */
    public synchronized void open(LessonInfo lesson) {
        Logger.i("zxxtag","PlayerRecordManager open():");
        // Any unfinished previous record is replaced here without being saved.
        mPlayerRecord = new PlayerRecord();
        mPlayerSegment = null;
        mLesson = lesson;
        mPlayerRecord.setEnterTime(Utils.transformTime(System.currentTimeMillis()));
        mPlayerRecord.setUserToken(Global.getInstance().getToken());
        mPlayerRecord.setRecordToken(Utils.getRandomString(PlayerRecord.RECORDTOKENLENGTH));
        mPlayerRecord.setClientType(0);
        mPlayerRecord.setCourseVersion(lesson.infoVersion);
        mPlayerRecord.setCourseToken(lesson.fileGuid);
    }

    /**
     * 关闭视频播放
     */
    public synchronized void close() {
        Logger.i("zxxtag","PlayerRecordManager close():");
        // With no segment, nothing is written and mPlayerRecord is not cleared here; the next open
        // replaces it.
        if (mPlayerSegment == null || mPlayerRecord == null) {
            return;
        }
        if ((mPlayerSegment.mEnd - mPlayerSegment.mBegin) > VALIDDURATION) {
            mPlayerRecord.addBehavior(mPlayerSegment);
        }
        mPlayerRecord.setLeaveTime(Utils.transformTime(System.currentTimeMillis()));
        // The record is written only if at least one segment passed the duration check.
        if(mPlayerRecord.mBehavior.length() > 0){
            recordInfo(mPlayerRecord);
        }
        mPlayerRecord = null;
        mPlayerSegment = null;
    }


    /**
     * 视频播放暂停
     *
     * @param timeStamp 时间戳
     */
    public synchronized void pause(int timeStamp) {
        Logger.i("zxxtag","PlayerRecordManager pause():" + timeStamp);
        // A pause before the first playing call, or before any segment begins, is ignored.
        if (null == mPlayerSegment || mPlayerSegment.mBegin == -1) {
            return;
        }
        // The segment is extended in place when no end is set yet, when a wall-clock start is
        // pending, or when the new position is not past the stored end. Only a pause past the end
        // with no pending start closes the segment: with begin 0 and end 8000, a second pause at
        // 9000 adds it, because 8000 > 5000, and clears it.
        if(mPlayerSegment.mEnd == -1 || (mPlayerSegment.mEnd == timeStamp || mPlayerSegment.mStart != -1) || !(timeStamp > mPlayerSegment.mEnd)){
            mPlayerSegment.mEnd = timeStamp;
            if (mPlayerSegment.mStart != -1) {
                // Closes the wall-clock interval opened by playing; addWatchTime stores it and
                // resets mStart to -1, so the next pause without a playing call can close the
                // segment.
                mPlayerSegment.setEndding(System.currentTimeMillis());
                mPlayerSegment.addWatchTime();
            }
        }else{
            if ((mPlayerSegment.mEnd - mPlayerSegment.mBegin) > VALIDDURATION) {
                mPlayerRecord.addBehavior(mPlayerSegment);
            }
            // The next playing call then starts a fresh segment at its position.
            mPlayerSegment = null;
        }
    }


    /**
     * 视频播放
     *
     * @param timeStamp 时间戳
     */
    public synchronized void playing(int timeStamp) {
        Logger.i("zxxtag","PlayerRecordManager playing():" + timeStamp);
        // The first play after open, or after a segment is closed, begins a segment at the current
        // position.
        if (mPlayerSegment == null) {
            mPlayerSegment = new PlayerSegment();
            mPlayerSegment.mBegin = timeStamp;
        } else if (mPlayerSegment.mEnd != timeStamp && mPlayerSegment.mEnd != -1 && (timeStamp - mPlayerSegment.mEnd) > MIN_SEGMENT_BETWEEN_TIME) {
            if ((mPlayerSegment.mEnd - mPlayerSegment.mBegin) > VALIDDURATION) {
                mPlayerRecord.addBehavior(mPlayerSegment);

            }
            mPlayerSegment = new PlayerSegment();
            mPlayerSegment.mBegin = timeStamp;
            mPlayerSegment.mEnd = -1;
        }
        // Every call sets a new wall-clock start and overwrites any start that no pause has closed
        // yet.
        mPlayerSegment.setStart(System.currentTimeMillis());
    }

    /**
     * Synchronized on the class, so calls to recordInfo run one at a time; it does not share a
     * lock with the synchronized instance methods.
     */
    public synchronized static void recordInfo(PlayerRecord record){
        recordStringLog(record.toJson());
    }

    /**
     * Rewrites the whole file on every call: reads it, appends the parsed json to RecordList or
     * starts a new list, then overwrites the file with one line.
     */
    public static void recordStringLog(String json){
        String result = "";
        File file = new File(FILEPATH);
        if(!file.exists()){
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            FileInputStream f = new FileInputStream(file);
            // The buffer is sized from available(), and a single read is used to fill it.
            byte[] buffer = new byte[f.available()];
            f.read(buffer);
            f.close();
            result = EncodingUtils.getString(buffer, "UTF-8");

        } catch (IOException e1) {
            e1.printStackTrace();
        }


        try {

            // Short or empty contents skip parsing; otherwise the text must be an object with a
            // RecordList array, or a JSONException is thrown.
            if(!"".equals(result) && result.length() > LOG_MIN_VALID_LENGTH ){
                JSONObject jsonParent = new JSONObject(result);
                JSONArray recordArray = jsonParent.getJSONArray("RecordList");
                if(recordArray.length() > MAX_RECROD_ARRAY_LENGTH){
                    recordArray = new JSONArray();
                    jsonParent.put("RecordList",recordArray);
                }
                recordArray.put(new JSONObject(json));
                result = jsonParent.toString();
            }else {
                JSONObject jsonParent = new JSONObject();
                JSONArray recordArray = new JSONArray();
                recordArray.put(new JSONObject(json));
                jsonParent.put("RecordList",recordArray);
                result = jsonParent.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // After a parse failure the file is overwritten with just a newline, which discards
            // every stored record.
            result = "";
        }


        try {
            // false means overwrite, not append, which matches the full-file rebuild above.
            FileWriter filerWriter = new FileWriter(file,false);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            bufWriter.write(result);
            bufWriter.newLine();
            bufWriter.close();
            filerWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearRecordJson(){
        File file = new File(FILEPATH);
        if(file.exists()){
            file.delete();
        }
    }

    public String getRecord() {
        String result = "";
        // 等待写入队列清空
        while (!sTempQueue.isEmpty()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        File file = new File(FILEPATH);
        // The file is created empty if missing, so the read below returns an empty string instead
        // of failing.
        if(!file.exists()){
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileInputStream f = new FileInputStream(file);
            byte[] buffer = new byte[f.available()];
            f.read(buffer);
            f.close();
            result = EncodingUtils.getString(buffer, "UTF-8");
            Logger.i("zxxtag","PlayerRecordManager get content:" + result);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    public void onOpen(LessonInfo lesson) {
        open(lesson);
    }

    @Override
    public void onClose() {
        close();
    }

    @Override
    public void onResume(int time) {
        playing(time);
    }

    @Override
    public void onPause(int time) {
        pause(time);
    }
}
