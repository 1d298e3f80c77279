/*
 * Shows a confirmation screen. Pressing confirm shows a progress dialog, then clears the kernel's
 * course cache and Glide's disk cache on a single-thread executor made for that press. Back on the
 * main thread it clears Glide's memory cache, shows a toast, dismisses the progress dialog and
 * finishes the screen.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Clears the kernel's course cache and Glide's image cache after the user confirms.
 */
public class ClearCacheActivity extends AbsDialogActivity {

    private final ProgressFragment mProgress = new ProgressFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_cache);
        setTitle(R.string.str_clear_cache_title);

        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_title);
        }

        // The message is set once, before any show, so every press opens the dialog with the
        // clearing text.
        mProgress.setMessage(getString(R.string.str_clearing_cache));

        // 确定清除
        findViewById(R.id.button_clear_cache_confirm).setOnClickListener(v -> {
            mProgress.show(getSupportFragmentManager(), "progress");
            // A new executor is made on each press. shutdown stops it from taking new tasks but
            // still runs the ones already submitted, which is why it can follow execute directly.
            final ExecutorService executor = Executors.newSingleThreadExecutor();

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void params) {
                    // 课件缓存
                    Global.getInstance().getCacheManager().RemoveAll();
                    // 图片缓存: Glide keeps its disk cache in Utils.getImageCache(), and clearing
                    // it has to run off the main thread.
                    Glide.get(CourseApplication.getContext()).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The memory cache may only be cleared on the main thread.
                    Glide.get(CourseApplication.getContext()).clearMemory();
                    Utils.toast(getActivity(), getString(R.string.str_clear_cache_done));
                    // Allowing state loss avoids an exception if the activity's state was saved
                    // while the work ran, for example after the screen went to the background.
                    mProgress.dismissAllowingStateLoss();
                    ClearCacheActivity.this.finish();
                }
            }.execute(executor, null);
            executor.shutdown();
        });
    }
}
