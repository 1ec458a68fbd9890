// Stand-in for the Batch SDK: told the outcome of a code found in a URL.
package com.batch.android;

public interface BatchURLListener {
    void onURLWithCodeFound(String url);

    void onURLCodeSuccess(String code, Offer offer);

    void onURLCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo);
}
