/*
 * Drains PlayerRecordManager's shared queue, writing each polled string through recordStringLog.
 * It clears the static live flag once the queue is empty; the constructor sets that flag before
 * the thread starts.
 */
package com.norsanix.wendaolesson.record;

public class RecordThread extends Thread {

    public static boolean sIsWriteThreadLive = false;
    public RecordThread(){
        sIsWriteThreadLive = true;
    }
    @Override
    public void run() {
        sIsWriteThreadLive = true;
        while(!PlayerRecordManager.sTempQueue.isEmpty()){
            try {
                PlayerRecordManager.recordStringLog((String) PlayerRecordManager.sTempQueue.poll());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sIsWriteThreadLive = false;
    }
}
