package com.teltatra.permission.action;

/**
 * Handed to each action: goNext starts the next queued action, cancel ends the request as denied.
 */
public interface IAction {
    void goNext();

    void cancel();
}
