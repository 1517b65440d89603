/*
 * Receives the scored lines of an oral evaluation, with no error code, or the exception that
 * stopped it.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.OralEvaluaterResponse;

import java.util.List;

public interface OralEvaluateCallback {
    void onResponse(List<OralEvaluaterResponse.Line> lines);

    void onError(Exception e);
}
