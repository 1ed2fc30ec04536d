/*
 * Adapts an update task to a Runnable. It runs the task and hands either the result or the
 * exception's text to the callback, both on the running thread.
 */
package com.calvatix.update.http;

import com.calvatix.update.task.CalvatixUpdateTask;

public class TaskRunnable implements Runnable {
    private final IHttpCallback mCallback;
    private final CalvatixUpdateTask mTask;

    public TaskRunnable(IHttpCallback callback, CalvatixUpdateTask task) {
        mCallback = callback;
        mTask = task;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = mTask.execute();
        } catch (Exception e) {
            mCallback.onError(String.valueOf(e));
            return;
        }
        // This call sits outside the try, so an exception thrown by onGetData is not turned into
        // onError.
        mCallback.onGetData(result);
    }
}
