/*
 * Process-wide singleton that owns the kernel's managers for course cache, temp courses,
 * questions, answers, downloads, play records and whiteboards, plus the logged-in user. init()
 * must run once before any manager getter is used, because each manager is built empty and only
 * gains a folder, a count and its links to other managers there. The cache manager and the temp
 * manager share one QuestionManager, and the course downloader writes into the cache manager. The
 * user reference is read and written under the same lock that guards lazy creation, and getToken
 * and isLogin both derive from it.
 */
package com.norsanix.wendaolesson.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.selvelio.wktkernel.AnswerPackageManager;
import com.selvelio.wktkernel.BackgroundPatternManager;
import com.selvelio.wktkernel.CourseDownloader;
import com.selvelio.wktkernel.CourseManager;
import com.selvelio.wktkernel.Downloader;
import com.selvelio.wktkernel.PlayRecordManager;
import com.selvelio.wktkernel.QuestionManager;
import com.selvelio.wktkernel.Whiteboard;
import com.selvelio.wktkernel.WhiteboardDirectoryManager;
import com.selvelio.wktkernel.WhiteboardTemplateManager;
import com.selvelio.wktkernel.WktKernel;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;

public final class Global {
    /**
     * One monitor serves two purposes: creating the singleton exactly once, and reading or writing
     * mUser.
     */
    private static final Object      LOCK      = new Object();
    private static       Global      sInstance = null;
    private              WkUser      mUser     = null;
    /**
     * Passed as the numeric Init argument of the cache course manager only; the temp manager gets
     * 0 for the same argument.
     */
    private static final int MAX_CACHE_COUNT = 20;


    /**
     * The null check and the assignment sit inside the lock, so two racing callers cannot create
     * two instances. sInstance is never reset afterwards, which makes the return outside the block
     * see the stored value.
     */
    public static Global getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new Global();
            }
        }

        return sInstance;
    }


    //user for kernel
    //============================================================================================
    public static final String      WHITEBOARD_FOLDER          = WKConst.WORKSPACE + "/whiteboard/";
    public static final String      WHITEBOARD_TEMPLATE_FOLDER = WKConst.WORKSPACE + "/template/";
    public static final String      COURSE_CACHE_FOLDER        = WKConst.WORKSPACE + "/cache/";
    public static final String      ANSWER_FOLDER              = WKConst.WORKSPACE + "/answers/";
    public static final String      DOWNLOAD_FOLDER            = WKConst.WORKSPACE + "/download/";
    public static final String      QUESTION_FOLDER            = WKConst.WORKSPACE + "/question/";
    public static final String      COURSE_TEMP_FOLDER         = WKConst.WORKSPACE + "/temp/";
    public static final String      PLAY_RECORD_FOLDER         = WKConst.WORKSPACE + "/playRecord/";
    public static final String      IMAGE_RECYCLE_FOLDER       = WKConst.WORKSPACE + "/imgrecycle/";
    /**
     * Two separate CourseManager objects are kept, one bound to the cache folder and one to the
     * temp folder by init().
     */
    private             CourseManager mCourseManagerCache        = new CourseManager();
    private             CourseManager mCourseManagerTemp         = new CourseManager();
    private             QuestionManager              mQuestionManager           = new QuestionManager();
    private             Downloader                   mDownloader                = Downloader.getDownloader();
    private             CourseDownloader             mCourseDownloader          = CourseDownloader.getDownloader();
    private             PlayRecordManager            mPlayRecordManager         = new PlayRecordManager();
    private             AnswerPackageManager         mAnswerPackageManager      = new AnswerPackageManager();
    private             BackgroundPatternManager     mBackgroundPatternManager  = new BackgroundPatternManager();
    private             WhiteboardDirectoryManager   mWhiteboardDirectoryManager= new WhiteboardDirectoryManager();
    private             WhiteboardTemplateManager    mWhiteboardTemplateManager = new WhiteboardTemplateManager();

    /**
     * Order matters here: each folder is created before its manager's Init, and the question
     * manager is initialised before both course managers receive it. The cache manager is also
     * initialised before the course downloader is handed it.
     */
    public void init() {
        Utils.makeDir(PLAY_RECORD_FOLDER);
        if (mPlayRecordManager == null) {
            mPlayRecordManager = new PlayRecordManager();
        }
        WktKernel.InitImageRecycler(IMAGE_RECYCLE_FOLDER);
        mPlayRecordManager.Init(PLAY_RECORD_FOLDER);

        Utils.makeDir(QUESTION_FOLDER);
        mQuestionManager.Init(QUESTION_FOLDER, 0);

        Utils.makeDir(COURSE_CACHE_FOLDER);
        mCourseManagerCache.Init(COURSE_CACHE_FOLDER, MAX_CACHE_COUNT, mQuestionManager);
        // Clean runs immediately after Init for the cache, temp, answer, whiteboard-directory and
        // template managers, but not for play records or questions.
        mCourseManagerCache.Clean();

        Utils.makeDir(COURSE_TEMP_FOLDER);
        mCourseManagerTemp.Init(COURSE_TEMP_FOLDER, 0, mQuestionManager);
        mCourseManagerTemp.Clean();

        Utils.makeDir(ANSWER_FOLDER);
        mAnswerPackageManager.Init(ANSWER_FOLDER, 1000);
        mAnswerPackageManager.Clean();

        Utils.makeDir(DOWNLOAD_FOLDER);
        mCourseDownloader.Init(DOWNLOAD_FOLDER, mCourseManagerCache);
        mDownloader.Init(DOWNLOAD_FOLDER);

        // Strips the extension and loads the drawable of that name, e.g. "grid.png" becomes "grid"
        // and "a.b.png" becomes "a.b". A filename with no dot gives lastIndexOf -1, and
        // substring(0, -1) throws StringIndexOutOfBoundsException. A missing drawable makes the
        // listener return null.
        mBackgroundPatternManager.setListener((filename) -> {
            String resName = filename.substring(0, filename.lastIndexOf("."));
            return loadBitmap(resName);
        });
        Utils.makeDir(WHITEBOARD_FOLDER);
        mWhiteboardDirectoryManager.Init(WHITEBOARD_FOLDER, 100);
        mWhiteboardDirectoryManager.Clean();
        Utils.makeDir(WHITEBOARD_TEMPLATE_FOLDER);
        mWhiteboardTemplateManager.Init(WHITEBOARD_TEMPLATE_FOLDER, 0);
        mWhiteboardTemplateManager.Clean();
        Whiteboard.setDirectoryManager(mWhiteboardDirectoryManager, mWhiteboardTemplateManager);

        // Both bitmaps are recycled right after being registered, so the whiteboard must not keep
        // using these Bitmap objects afterwards.
        Bitmap arrow  = loadBitmap("teacher_record_submenu_icon_arrow");
        Whiteboard.AddIndicatorIcon(Whiteboard.kIndicatorIconArrow, arrow, new Point(1, 1));
        Bitmap laser  = loadBitmap("laserpointer_red");
        Whiteboard.AddIndicatorIcon(2, laser,  new Point(47, 47));
        // Needed because loadBitmap returns null when the resource name does not resolve.
        recycleBitmap(arrow);
        recycleBitmap(laser);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Looks the name up among the app package's drawables through getIdentifier, where 0 means not
     * found and the result is null. A found resource is decoded as RGB_565, which stores 2 bytes
     * per pixel and keeps no alpha channel. This requires CourseApplication.sAppInstance to be set
     * already.
     */
    private Bitmap loadBitmap(String resName) {
        Bitmap bitmap = null;
        Resources res = CourseApplication.sAppInstance.getResources();
        String packageName = CourseApplication.sAppInstance.getApplicationInfo().packageName;
        int resId = res.getIdentifier(resName, "drawable", packageName);

        if (resId != 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeResource(res, resId, opt);
        }

        return bitmap;
    }


    public PlayRecordManager getPlayRecordManager() {
        return mPlayRecordManager;
    }

    public CourseManager getCacheManager() {
        return mCourseManagerCache;
    }

    public CourseManager getTempManager() {
        return mCourseManagerTemp;
    }

    public CourseDownloader getCourseDownloader() {
        return mCourseDownloader;
    }

    public QuestionManager getQuestionManager() {
        return mQuestionManager;
    }

    public AnswerPackageManager getAnswerPackageManager(){
        return mAnswerPackageManager;
    }

    public Downloader getDownloader(){
        return mDownloader;
    }

    /**
     * Written under LOCK so that getUser, getToken and isLogin on other threads see the update.
     */
    public void setUser(WkUser user) {
        synchronized (LOCK) {
            mUser = user;
        }
    }

    public WkUser getUser() {
        synchronized (LOCK) {
            return mUser;
        }
    }

    /**
     * @return 返回token值
     */
    public String getToken() {
        // With no user set this returns "0" rather than null, so callers always get a string
        // whenever nobody is logged in.
        synchronized (LOCK) {
            return mUser == null ? "0" : mUser.mToken;
        }
    }

    /**
     * @return 是否已登录
     */
    public boolean isLogin() {
        // Goes through getUser and therefore takes the lock; the result is true exactly when a
        // non-null user has been set.
        return getUser() == null ? false : true;
    }
//============================================================================================

}
