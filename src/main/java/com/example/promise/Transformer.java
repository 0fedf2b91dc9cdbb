/*
 * Maps a value directly to the next value, allowing JSONException.
 */
package com.example.promise;

import org.json.JSONException;

public interface Transformer <ResultType, NextType> {
    NextType apply(ResultType input) throws JSONException;
}
