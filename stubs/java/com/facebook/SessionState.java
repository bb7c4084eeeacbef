package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState: the states the stand-in Session goes through.
 */
public enum SessionState {
    /**
     * The Facebook SDK's enum also has CREATED_TOKEN_LOADED, OPENED_TOKEN_UPDATED and CLOSED; this
     * stub has just these four.
     */
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED
}
