/*
 * Runs one background computation on an executor and hands its progress and final result to a
 * shared static Handler, which calls the task's callbacks on that handler's thread. execute moves
 * the status from PENDING to RUNNING and submits a job that calls doInBackground and then posts
 * MSG_POST_EXECUTE. The handler answers that message with finish, which chooses onPostExecute or
 * onCancelled and sets FINISHED. publishProgress posts MSG_PROGRESS, which is routed to
 * onProgressUpdate. The worker and cancel race for mTaskInvoked, so only one of them posts the
 * completion message, and each instance can be executed once.
 */
package com.norsanix.wendaolesson.task;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * 异步任务管理类
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Set only by cancel and never reset; publishProgress and finish read it.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Claimed by whichever of the submitted job or a successful cancel flips it first; only that
     * side posts the completion message.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    /**
     * Null until execute submits the job, which is how cancel tells "not yet executed" apart.
     */
    private Future mFuture = null;

    /**
     * Message codes that handleMessage switches on; both carry an AsyncTaskResult in obj.
     */
    private static final int MSG_POST_EXECUTE = 0x01;
    private static final int MSG_PROGRESS = 0x02;

    // 固定线程池,重复使用已有线程
    protected static final int MAX_THREADS = 30;
    /**
     * Shared by every task that passes it, so up to 30 tasks run at the same time.
     */
    public static final ExecutorService POOL_EXECUTOR = Executors
            .newFixedThreadPool(MAX_THREADS);

    // 单线程线程池
    public static final ExecutorService SERIAL_EXECUTOR = Executors
            .newSingleThreadExecutor();

    /**
     * Handler() binds to the Looper of the thread that initializes this class, so all callbacks of
     * all tasks run on that thread.
     */
    private static final Handler HANDLER = new InternalHandler();

    /**
     * Volatile so getStatus and isRunning on other threads see the changes made by execute and
     * finish.
     */
    private volatile Status mStatus = Status.PENDING;

    public enum Status {

        // PENDING：任务排队中
        // RUNNING：任务执行中
        // FINISHED：任务执行完毕
        PENDING, RUNNING, FINISHED,
    }

    // 初始化
    public AsyncTask() {
        // 排队中
        mStatus = Status.PENDING;
    }

    // 执行任务
    public final void execute(ExecutorService executor, Params oneParams) {

        // 判断任务当前状态是否为任务排队中
        if (mStatus != Status.PENDING) {

            // 任务执行之前，状态一定要为"排队中"
            throw new RuntimeException(
                    "AsyncTask can not execute more than one time.");
        }

        // Set before submitting, so a second execute throws even if the first job has not started
        // yet.
        mStatus = Status.RUNNING;

        mFuture = executor.submit(() -> {
            // A successful cancel before the job started has already claimed the flag and posted a
            // null result, so the job does nothing.
            if (!mTaskInvoked.compareAndSet(false, true)) {
                return;
            }
            // 设置线程优先级
            Process.setThreadPriority(10);
            // An exception from doInBackground is kept by the Future, so no completion message is
            // posted and the status stays RUNNING.
            postExecute(doInBackground(oneParams));
        }
        );
    }

    // 执行任务
    public final void execute(Params oneParams) {
        execute(SERIAL_EXECUTOR, oneParams);
    }

    // 发送数据到需要更新的线程
    private void postExecute(Result result) {
        // The task travels with the data because the static handler serves all instances.
        Message message = HANDLER
                .obtainMessage(MSG_POST_EXECUTE, new AsyncTaskResult<>(this,
                        result));
        message.sendToTarget();
    }

    // 发送进度数据到需要更新的线程
    protected final void publishProgress(Progress values) {
        // Progress published after cancel is dropped.
        if (!isCancelled()) {
            Message message = HANDLER.obtainMessage(MSG_PROGRESS,
                    new AsyncTaskResult<Progress>(this, values));
            message.sendToTarget();
        }
    }

    // 在后台处理数据
    protected abstract Result doInBackground(Params oneParams);

    // 后台数据处理完毕后，更新UI
    protected void onPostExecute(Result result) {
    }

    // 后台数据处理到一半时，更新UI(基于doInBackground方法)
    protected void onProgressUpdate(Progress values) {
    }

    // 后台任务被取消后的回调
    protected void onCancelled(Result result) {
    }

    // 取消、完成后台任务，更新UI
    private void finish(Result result) {
        // The flag is read when the message is handled, so a cancel that lands after
        // doInBackground returned still leads to onCancelled with the real result.
        if (!isCancelled()) {
            onPostExecute(result);
        } else {
            onCancelled(result);
        }
        mStatus = Status.FINISHED;
    }

    /**
     * Marks the task cancelled and tries to cancel its Future; returns whether the Future was
     * cancelled, or true if execute has not run yet.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        // Before execute only the flag is set; a later execute still runs doInBackground and then
        // reaches onCancelled.
        if (mFuture == null) {
            return true;
        }
        // Future.cancel fails once the job has finished; if the job never started, the CAS below
        // succeeds and onCancelled(null) is delivered.
        boolean cancelled = mFuture.cancel(mayInterruptIfRunning);
        if (cancelled && mTaskInvoked.compareAndSet(false, true)) {
            postExecute(null);
        }
        return cancelled;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    // 更新数据的中间人
    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
            switch (msg.what) {

                // 更新后台数据
                case MSG_POST_EXECUTE:
                    // Runs on the handler's thread and sets FINISHED after the callback.
                    result.mTask.finish(result.mData);
                    break;

                // 更新进度
                case MSG_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                default:
                    break;
            }
        }
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    // 数据封装类
    private static final class AsyncTaskResult<Data> {
        /**
         * Raw type, so the static handler can call back without knowing the task's type arguments.
         */
        final AsyncTask mTask;
        final Data mData;

        AsyncTaskResult(AsyncTask task, Data data) {
            mTask = task;
            mData = data;
        }
    }
}
