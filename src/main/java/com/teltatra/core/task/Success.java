package com.teltatra.core.task;

import android.os.Bundle;

public interface Success<Result> {
    void onSuccess(Result result, Bundle extras);
}
