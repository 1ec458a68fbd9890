// Stand-in for the Batch SDK: why a code was not redeemed.
package com.batch.android;

public enum FailReason {
    NETWORK_ERROR,
    INVALID_CODE,
    UNEXPECTED_ERROR
}
