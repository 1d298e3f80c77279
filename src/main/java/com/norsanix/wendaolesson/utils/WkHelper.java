/*
 * Process-wide singleton that drives downloads of lessons, questions and answer packages and
 * checks whether a lesson may be played. It looks items up in the managers held by Global and
 * reports the outcome through OnWkDownloadListener. Lesson downloads share one CourseDownloader:
 * each call adds a listener to a chain, queues the lesson's URL, and runs Start on a pool of five
 * threads. If the download base URL is still empty, it first parses the server info in the
 * background. Question and answer downloads replace the shared Downloader's listener and start one
 * task. A file that fails to download is deleted after completion.
 */
package com.norsanix.wendaolesson.utils;

import com.selvelio.wktkernel.AnswerPackage;
import com.selvelio.wktkernel.AnswerPackageDownloadTask;
import com.selvelio.wktkernel.Course;
import com.selvelio.wktkernel.CourseDownloader;
import com.selvelio.wktkernel.CourseManager;
import com.selvelio.wktkernel.DownloadTask;
import com.selvelio.wktkernel.Downloader;
import com.selvelio.wktkernel.PlayRecordManager;
import com.selvelio.wktkernel.QuestionDownloadTask;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.CourseSchedule;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Question;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.record.PlayerRecordManager;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WkHelper {
    private static final String TAG = "WkHelper";

    /**
     * Guards the lazy creation of sInstance.
     */
    private static final Object LOCK = new Object();
    private static WkHelper sInstance = null;

    /**
     * These managers are taken from Global once, in the constructor. If Global later returns other
     * instances, this helper keeps using the first ones.
     */
    private final CourseDownloader mCourseDownloader;
    private final CourseManager mCourseManager;
    private final PlayRecordManager mPlayRecordManager;
    /**
     * Runs both the background parse of server info and CourseDownloader.Start.
     */
    private final ExecutorService mExecutor;
    /**
     * The listener of the latest lesson download, set on the shared mCourseDownloader.
     */
    private CourseDownloader.CourseDownloaderListener mLessonListener;

    private WkHelper(){
        mCourseDownloader = Global.getInstance().getCourseDownloader();
        mCourseManager = Global.getInstance().getCacheManager();
        mPlayRecordManager = Global.getInstance().getPlayRecordManager();
        mExecutor = Executors.newFixedThreadPool(5);
    }

    public static WkHelper getInstance(){
        // The null check is made inside the lock, so two threads calling at the same time cannot
        // both build an instance.
        synchronized (LOCK){
            if (sInstance == null){
                sInstance = new WkHelper();
            }
        }

        return sInstance;
    }

    /**
     * True only if the cache holds a course under lesson.fileGuid and that course's guid equals
     * it. A null fileGuid gives false, because equals(null) is false.
     */
    public boolean exists(LessonInfo lesson){
        Course course = findCourseByLesson(lesson);

        return course != null && course.getGuid().equals(lesson.fileGuid);
    }

    /**
     * Same rule as the lesson overload, applied through the question manager to mFileGuid.
     */
    private boolean exists(Question subject){
        com.selvelio.wktkernel.Question question = Global.getInstance().getQuestionManager().Find(subject.mFileGuid);

        return question != null && question.getGuid().equals(subject.mFileGuid);
    }

    public void setRecordManager(WkUser user){
        // A null user maps to id 0. Otherwise mUserId must parse as a decimal int, or parseInt
        // throws NumberFormatException.
        int userId = 0;
        if (user != null){
            userId = Integer.parseInt(user.mUserId);
        }

        mPlayRecordManager.setCurrentUserId(userId, 0);
    }


    public void clearPlayRecordJson(){
        // Clears the kernel's record for the current user first, then the JSON kept by
        // PlayerRecordManager.
        Logger.i("zxxtag", "PlayerRecordManager clearRecordJson:");
        mPlayRecordManager.getCurrentUserPlayRecord().Clear();
        PlayerRecordManager.getInstance().clearRecordJson();
    }

    public String getPlayRecordJson(){
        // getRecord is called twice, once for the log line and once for the returned value.
        Logger.i("zxxtag", "getPlayRecordJson():::" + PlayerRecordManager.getInstance().getRecord());
        return PlayerRecordManager.getInstance().getRecord();
    }



    public Course findCourseByLesson(LessonInfo lesson){
        return mCourseManager.Find(lesson.fileGuid);
    }



    public com.selvelio.wktkernel.Question findQuestion(Question question){
        return Global.getInstance().getQuestionManager().Find(question.mFileGuid);
    }

    public AnswerPackage findAnswer(String guid){
        return Global.getInstance().getAnswerPackageManager().Find(guid);
    }

    public AnswerPackage createAnswer(){
        return Global.getInstance().getAnswerPackageManager().CreateItem(null);
    }

    /**
     * 下载微课
     * @param lesson
     * @param listener
     */
    public void downloadLesson(final LessonInfo lesson, final OnWkDownloadListener listener){
        // onStart fires on every call, even when the lesson is already cached.
        if (listener != null){
            listener.onStart();
        }

        // A cached lesson reports success at once, and no listener is installed on the downloader.
        if (exists(lesson)){
            if (listener != null){
                listener.onComplete(true, CourseApplication.getContext().getString(R.string.str_download_successfully));
            }
            return;
        }
        // A new listener is installed on the shared mCourseDownloader on every call. It answers for
        // its own lesson, once, and passes every other lesson's callbacks to the one it replaces.
        final CourseDownloader.CourseDownloaderListener previous = mLessonListener;
        mLessonListener = new CourseDownloader.CourseDownloaderListener() {
            private String mFileName = null;
            private OnWkDownloadListener mCaller = listener;
            // Once this is true, every later callback, even one for the same lesson, goes to
            // previous, so a later request for this lesson is answered by a newer listener.
            private boolean mCompleted = false;

            @Override
            public boolean OnDownloadFile(String downloadUrl, String fileName) {
                // If lesson A is requested and then lesson B, B's listener sees A's URL, finds it
                // differs from its own, and hands the call to A's listener. With no previous
                // listener, this listener handles every callback itself.
                if (previous != null && (mCompleted
                        || !downloadUrl.equals(ServerInfo.sLessonDownloadBase + lesson.fileUrl))) {
                    return previous.OnDownloadFile(downloadUrl, fileName);
                }
                boolean ret = true;

                Logger.d(TAG, "OnDownloadFile: " + downloadUrl + "/" + fileName);

                // The path is kept so that a failed completion can delete the partial file.
                mFileName = fileName;

                try {
                    File lessonFile = new File(fileName);

                    // An IOException is turned into false, which reports the failure back to
                    // CourseDownloader.
                    ret = HttpTool.downloadFile(lessonFile, downloadUrl);
                } catch (IOException e) {
                    Logger.d(TAG, e.toString());
                    ret = false;
                }

                return ret;
            }

            @Override
            public void OnCourseDownloadCompleted(String downloadUrl, String fileGuid, boolean suc, String errorDescription) {
                Logger.d(TAG, "OnCourseDownloadCompleted: " + fileGuid + "/" + suc);
                // Ownership here is matched by fileGuid, while OnDownloadFile matches by full URL.
                if (previous != null && (mCompleted || !lesson.fileGuid.equals(fileGuid))) {
                    previous.OnCourseDownloadCompleted(downloadUrl, fileGuid, suc, errorDescription);
                    return;
                }
                // The flag is set before the caller is told, so any callback that follows goes
                // down the chain.
                mCompleted = true;

                if (mCaller != null){
                    mCaller.onComplete(suc, errorDescription);
                    // Released: this listener stays in the chain only to pass callbacks on.
                    mCaller = null;
                }

                // mFileName stays null if this listener never handled OnDownloadFile. In that case
                // there is no file to delete.
                if (!suc && mFileName != null){
                    File dst = new File(mFileName);
                    if (dst.exists()){
                        dst.delete();
                    }
                }
            }
        };
        // The listener is installed before Append and Start, so the first callbacks of this
        // download reach it.
        mCourseDownloader.setListener(mLessonListener);

        // An empty base means the server info has not been loaded yet. The lesson is queued only
        // after Parser.parseServerInfo finishes.
        if (ServerInfo.sLessonDownloadBase.equals("")) {
            AsyncTask<Void, Void, ErrorHandler> initTask = new AsyncTask<Void, Void, ErrorHandler>() {
                @Override
                protected ErrorHandler doInBackground(Void p) {
                    ErrorHandler errorHandler = new ErrorHandler();
                    Parser.parseServerInfo(errorHandler);
                    return errorHandler;
                }

                @Override
                protected void onPostExecute(ErrorHandler results) {
                    super.onPostExecute(results);
                    // The URL is built here, after the parse, so it uses the base read at that
                    // moment. lessonId must parse as an int, or parseInt throws.
                    if (results.success()) {
                        mCourseDownloader.Append(ServerInfo.sLessonDownloadBase + lesson.fileUrl,
                                lesson.fileGuid, lesson.name, lesson.fileVersion, Integer.parseInt(lesson.lessonId), 0);
                        mExecutor.execute(() -> mCourseDownloader.Start());
                    } else if (listener != null) {
                        listener.onComplete(false, results.getMessage());
                    }
                }
            };
            if (initTask.getStatus() == AsyncTask.Status.PENDING) {
                // The custom AsyncTask runs its background work on the same five-thread pool.
                initTask.execute(mExecutor, null);
            }
        } else {
            // The base is already known, so the lesson is queued and Start runs on the pool
            // straight away.
            mCourseDownloader.Append(ServerInfo.sLessonDownloadBase + lesson.fileUrl,
                    lesson.fileGuid, lesson.name, lesson.fileVersion, Integer.parseInt(lesson.lessonId), 0);
            mExecutor.execute(mCourseDownloader::Start);
        }

    }

    /**
     * 下载习题
     * @param question
     * @param listener
     */
    public void downloadQuestion(Question question, OnWkDownloadListener listener) {
        if(listener != null){
            listener.onStart();
        }

        if(exists(question)){
            if (listener != null){
                listener.onComplete(true, CourseApplication.getContext().getString(R.string.str_download_successfully));
            }
            return;
        }

        // Lesson listeners are chained, but here each call replaces the shared Downloader's
        // listener. Only the most recent question or answer request is told about any completion.
        Global.getInstance().getDownloader().setListener(new Downloader.DownloaderListener() {
            private String mFileName = null;

            @Override
            public int OnDownloadOverwrite(DownloadTask task) {
                return 0;
            }

            @Override
            public boolean OnDownloadFile(DownloadTask task, String url, String fileName) {
                boolean ret = true;

                mFileName = fileName;
                try {
                    File questionFile = new File(fileName);
                    ret = HttpTool.downloadFile(questionFile, url);
                } catch (IOException e) {
                    Logger.d(TAG, e.toString());
                    ret = false;
                }

                return ret;
            }

            @Override
            public void OnDownloadProgress(DownloadTask task, float percentage) {
            }

            @Override
            public void OnDownloadCompleted(DownloadTask task, boolean suc, String errorDescription) {
                if (listener != null){
                    listener.onComplete(suc, errorDescription);
                }

                if (!suc && mFileName != null){
                    File dst = new File(mFileName);
                    if (dst.exists()){
                        dst.delete();
                    }
                }
            }
        });

        // The task writes into the question manager and downloads ServerInfo.sLessonQuestionBase +
        // mFileName at mFileVersion.
        QuestionDownloadTask t = Global.getInstance().getDownloader().CreateQuestionTask();
        t.Init(Global.getInstance().getQuestionManager());
        t.SetQuestion(question.mFileGuid, question.mFileVersion,
                ServerInfo.sLessonQuestionBase + question.mFileName);

        Global.getInstance().getDownloader().StartDownload(t);
    }

    /**
     * 下载解析
     * @param question
     * @param listener
     */
    public void downloadAnswer(Question question, OnWkDownloadListener listener) {
        if (listener != null){
            listener.onStart();
        }

        // With a null question, the listener has already received onStart but never gets
        // onComplete.
        if (question == null){
            return;
        }else if (question.getAnswerPackage() != null){
            if (listener != null){
                listener.onComplete(true, CourseApplication.getContext().getString(R.string.str_download_successfully));
            }
            return;
        }

        Global.getInstance().getDownloader().setListener(new Downloader.DownloaderListener() {
            private String mFileName = null;

            @Override
            public int OnDownloadOverwrite(DownloadTask task) {
                return 0;
            }

            @Override
            public boolean OnDownloadFile(DownloadTask task, String url, String fileName) {
                boolean ret = true;

                mFileName = fileName;

                try {
                    File answerFile = new File(fileName);

                    ret = HttpTool.downloadFile(answerFile, url);
                } catch (IOException e) {
                    Logger.d(TAG, e.toString());
                    ret = false;
                }

                return ret;
            }

            @Override
            public void OnDownloadProgress(DownloadTask task, float percentage) {
            }

            @Override
            public void OnDownloadCompleted(DownloadTask task, boolean suc, String errorDescription) {
                if (listener != null){
                    listener.onComplete(suc, errorDescription);
                }

                if (!suc && mFileName != null){
                    File dst = new File(mFileName);
                    if (dst.exists()){
                        dst.delete();
                    }
                }
            }
        });

        AnswerPackageDownloadTask t = Global.getInstance().getDownloader().CreateAnswerPackageTask();
        t.Init(Global.getInstance().getAnswerPackageManager());
        // The package guid is the key and the version is fixed at 0. The URL is
        // ServerInfo.sQuestionAnswerPackageBase + getPackageX().
        t.SetDownloadFile(question.mAnswerEntity.getPackageGuid(), 0,
                ServerInfo.sQuestionAnswerPackageBase + question.mAnswerEntity.getPackageX());
        Global.getInstance().getDownloader().StartDownload(t);
    }
    /**
     * 检查当前课程是否还可以播放,没有期数时只需已发布,有期数时还要求课程序号不超过期数
     *
     * @param currentLesson 当前的课程
     * @param schedule      课程排期信息
     * @return true:可以播放  false:不可以播放
     */
    public static boolean checkSchedule(final LessonInfo currentLesson, final CourseSchedule schedule) {

        // A null lesson or null schedule, or one whose course id differs from the lesson's, gives
        // false.
        if (currentLesson != null && schedule != null) {

            if (currentLesson.courseId.equals(schedule.mCourseId)) {

                // With mCourseNumber 3, a published lesson with lessonOrdinal 3 gives true and one
                // with ordinal 4 gives false. A count of 0 or less leaves only the published flag.
                if (schedule.mCourseNumber > 0) {
                    return schedule.mCourseNumber >= currentLesson.lessonOrdinal && currentLesson.isPublished;
                } else {
                    return currentLesson.isPublished;
                }
            }
        }

        return false;
    }

    /**
     * onStart comes first on each download call. onComplete follows with the result, except when
     * downloadAnswer gets a null question.
     */
    public interface OnWkDownloadListener{
        void onStart();
        void onComplete(boolean suc, String errorDescription);
    }
}
