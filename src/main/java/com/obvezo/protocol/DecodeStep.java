/*
 * The states RequestDecoder moves through: a length prefix, then a JSON header, then optional
 * content.
 */
package com.obvezo.protocol;

/** Step for deserializing a request. */
enum DecodeStep {
    READ_LENGTH,
    READ_HEADER,
    READ_CONTENT
}
