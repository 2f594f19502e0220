package com.pelteza.lolchat.model;

/**
 * An app rule fault; the error type says which rule.
 */
public class TCException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorType {
        UsernameConflict, FriendRequestExists
    }

    public final ErrorType errorType;

    public TCException(ErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }
}
