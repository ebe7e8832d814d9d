/*
 * Carries the two fields that every reply class here inherits: error, which is true when the
 * request failed, and message, which holds the text that goes with it.
 */
package com.zaldeto.jclock.entity;

/**
 * What every reply of the server carries beside its data: the error flag and its message.
 */
public class BaseEntity {
    private boolean error;
    private String message;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
