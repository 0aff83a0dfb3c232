package com.teltatra.core.task;

import android.os.Bundle;

public interface Failure {
    void onFailure(Throwable error, Bundle extras);
}
