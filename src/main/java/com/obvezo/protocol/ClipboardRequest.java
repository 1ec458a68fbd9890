/*
 * Wraps clipboard text as an outgoing createClipboard request. The constructor fixes the clipboard
 * type to text and records the text's byte length as the content size, and openContent later
 * streams those same bytes in chunks. Equality and hash depend only on the text.
 */
package com.obvezo.protocol;

import java.io.ByteArrayInputStream;

import org.jboss.netty.handler.stream.ChunkedInput;
import org.jboss.netty.handler.stream.ChunkedStream;

public class ClipboardRequest extends Request {

    private String clipboardText;

    @Override
    public ChunkedInput openContent() {
        // The bytes come from the same no-argument getBytes call the constructor measured, so the
        // streamed length matches the advertised content size.
        return new ChunkedStream(new ByteArrayInputStream(clipboardText.getBytes()));
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof ClipboardRequest)) {
            return false;
        }

        ClipboardRequest other = (ClipboardRequest) object;

        return clipboardText == other.clipboardText || (clipboardText != null && clipboardText.equals(other.clipboardText));
    }

    public int hashCode()
    {
        return clipboardText.hashCode();
    }

    ClipboardRequest(String clipboardText) {
        super("createClipboard");
        this.clipboardText = clipboardText;
        setClipboardType("text");
        setContentSize(this.clipboardText.getBytes().length);
    }
}
