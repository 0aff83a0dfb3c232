package com.teltatra.core.task;

public class TaskExecuteResult<Result> {
    private final boolean mSuccess;
    private final Result mResult;

    private TaskExecuteResult(boolean success, Result result) {
        mSuccess = success;
        mResult = result;
    }

    public static <Result> TaskExecuteResult<Result> success(Result result) {
        return new TaskExecuteResult<>(true, result);
    }

    public static <Result> TaskExecuteResult<Result> failure() {
        return new TaskExecuteResult<>(false, null);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Result getResult() {
        return mResult;
    }
}
