// Stand-in for the Batch SDK: details the server gives with a failed code.
package com.batch.android;

public class CodeErrorInfo {
}
