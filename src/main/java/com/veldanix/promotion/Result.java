package com.veldanix.promotion;

/**
 * Outcome of a download: Success carries the data, Error and TimeOut the exception that ended it.
 */
public abstract class Result<T> {
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public final T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public final Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }

    public static final class TimeOut<T> extends Result<T> {
        public final Exception exception;

        public TimeOut(Exception exception) {
            this.exception = exception;
        }
    }
}
