/*
 * Interface for receiving a promise's outcome: onSuccess gets the value, onFailure the exception.
 */
package com.example.promise;

public interface Callback<ResultType> {
    void onSuccess(ResultType result);

    void onFailure(Exception exception);
}
