/*
 * Maps a value to a further promise whose outcome settles the next one.
 */
package com.example.promise;

public interface Chainer <ResultType, NextType> {
    Promise<NextType> chain(ResultType result);
}
