package com.teltatra.core.state;

public interface AppStateChangedListener {
    /**
     * @param oldState AppStateManager.STATE_FOREGROUND or STATE_BACKGROUND
     * @param newState AppStateManager.STATE_FOREGROUND or STATE_BACKGROUND
     */
    void onAppStateChanged(int oldState, int newState);
}
