/*
 * Downloads one video, either the start or the end video chosen by the type key, from the server
 * base URL into a temporary file and renames it onto the target name. After a finished download it
 * records the new name in Preferences and deletes the file that the "_old" key named before this
 * run. All the work runs synchronously in run on this thread, and the names come from the
 * constructor.
 */
package com.norsanix.wendaolesson.task;

import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.HttpTool;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.WKConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadThread extends Thread {

    private String mVideoName;
    private String mVideoType;
    private String mOldStartName;
    private String mOldEndName;
    private File mTmpFile;
    private File mTargetFile;

    public VideoDownloadThread(String videoName, String videoType) {
        Logger.i("zxxtag", " VideoDownloadThread name:" + videoName + "  type:" + videoType);
        mVideoName = videoName;
        mVideoType = videoType;
        // The temporary file sits beside the target with ".tmp" appended, for example "a.mp4"
        // becomes "a.mp4.tmp".
        mTmpFile = new File(WKConst.PATH_VIDEO_COURSE_TITLE + videoName + ".tmp");
        mTargetFile = new File(WKConst.PATH_VIDEO_COURSE_TITLE + videoName);
    }

    @Override
    public void run() {
        super.run();
        // Nothing happens when either the server base or the video name is empty.
        if (!"".equals(ServerInfo.sVideoStartAndEnd) && !"".equals(mVideoName)) {
            // Read before the keys are rewritten. If start=A and start_old=Z, this captures Z;
            // afterwards start_old=A and start=B, and only Z is deleted. getOld*Name turns a name
            // whose file is missing into "".
            mOldEndName = Preferences.getOldEndName();
            mOldStartName = Preferences.getOldStartName();
            InputStream inStream = null;
            HttpURLConnection con = null;
            RandomAccessFile tmpFileWriter = null;
            try {
                Logger.i("zxxtag", "VideoDownloadThread Run!!!!");
                // The name is appended to the base with no separator added.
                URL url = new URL(ServerInfo.sVideoStartAndEnd + mVideoName);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                inStream = con.getInputStream();
                // RandomAccessFile writes from offset 0 without truncating, so deleting first
                // keeps no stale bytes from an earlier, longer file.
                if (mTmpFile.exists()) {
                    mTmpFile.delete();
                }
                if (!mTmpFile.exists()) {
                    mTmpFile.createNewFile();
                    mTmpFile.setReadable(true);
                    mTmpFile.setReadable(true);
                }
                byte[] buffer = new byte[1024];
                int count;
                // "rwd" writes each file content update synchronously to storage.
                tmpFileWriter = new RandomAccessFile(mTmpFile, "rwd");
                // Copies in 1024-byte chunks until the stream reports end of data with -1.
                while ((count = inStream.read(buffer, 0, 1024)) != -1) {
                    tmpFileWriter.write(buffer, 0, count);
                }
                if (!mTargetFile.exists()) {
                    mTargetFile.createNewFile();
                    mTargetFile.setReadable(true);
                    mTargetFile.setReadable(true);
                }
                mTmpFile.renameTo(mTargetFile);
                Logger.i("zxxtag", "VideoDownloadThread Run!!!! Rename!");
                tmpFileWriter.close();
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // Covers the exception path; on success the streams were already closed above.
                HttpTool.closeQuietly(tmpFileWriter);
                HttpTool.closeQuietly(inStream);
                if (con != null) {
                    con.disconnect();
                }
            }
            // This runs only when the download completed without throwing, so the stored names
            // change and the old file is deleted only after a finished download.
            if (mVideoType.equals("start_video_name")) {
                Preferences.saveStartAndEndName("start_video_name_old",
                        Preferences.getStartName());
                Preferences.saveStartAndEndName("start_video_name",
                        mVideoName);
            } else if (mVideoType.equals("end_video_name")) {
                Preferences.saveStartAndEndName("end_video_name_old",
                        Preferences.getEndName());
                Preferences.saveStartAndEndName("end_video_name",
                        mVideoName);
            }
            doDeleteOldVideo();
        }
    }

    /**
     * Uses the names captured before the download, not the ones just written.
     */
    private void doDeleteOldVideo() {
        if (mVideoType.equals("end_video_name")) {
            File oldFile = new File(WKConst.PATH_VIDEO_COURSE_TITLE + mOldEndName);
            doDeleteFile(oldFile);
        } else if (mVideoType.equals("start_video_name")) {
            File oldFile = new File(WKConst.PATH_VIDEO_COURSE_TITLE + mOldStartName);
            doDeleteFile(oldFile);
        }
    }

    /**
     * A file that does not exist is ignored.
     */
    private void doDeleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }
}
