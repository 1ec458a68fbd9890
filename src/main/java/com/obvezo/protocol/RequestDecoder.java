/*
 * Splits the incoming byte stream into requests: a two-byte header length, a UTF-8 JSON header of
 * that length, then the content. ReplayingDecoder reruns decode from the last checkpoint whenever
 * the buffer runs short, so each step reads as if all its bytes were present. Each header is
 * emitted as a Request, followed by the content as ChannelBuffers of at most 64 KiB, which
 * ReceiveHandler writes out.
 */
package com.obvezo.protocol;

import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDecoder extends ReplayingDecoder {

    private static final String TAG = RequestDecoder.class.toString();

    /**
     * Kept in a field because a replay that starts at READ_HEADER no longer has the length it
     * read.
     */
    private short headerLength;
    private long contentSize;
    /**
     * Content bytes already passed on for the current request.
     */
    private long bytesRead;

    RequestDecoder() {
        super(DecodeStep.READ_LENGTH);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, Enum state) throws JSONException {
        return decodeStep(ctx, channel, buffer, (DecodeStep) state);
    }

    protected Object decodeStep(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, DecodeStep state) throws JSONException {
        Request request;

        switch (state) {
            case READ_LENGTH:

                headerLength = buffer.readShort();
                // There is no break, so once the length is read, decoding falls straight through
                // to READ_HEADER.
                checkpoint(DecodeStep.READ_HEADER);

            case READ_HEADER:

                ChannelBuffer header = buffer.readBytes(headerLength);
                JSONObject json = new JSONObject(header.toString(Charset.forName("UTF-8")));

                request = new Request(json);
                contentSize = request.getContentSize();
                // With no content, the next step reads the following request's length.
                DecodeStep nextStep = contentSize > 0 ? DecodeStep.READ_CONTENT : DecodeStep.READ_LENGTH;

                if (contentSize > 0) {
                    bytesRead = 0;
                }

                checkpoint(nextStep);
                // The header goes up the pipeline before any content, so ReceiveHandler always
                // sees the request first.
                return request;

            case READ_CONTENT:

                ChannelBuffer buf;

                // Content is passed on in chunks of at most 64 KiB
                if (contentSize - bytesRead < 65536) {

                    // Reached on a call after the last chunk: the step resets for the next request
                    // and nothing is emitted.
                    if (contentSize - bytesRead <= 0) {
                        checkpoint(DecodeStep.READ_LENGTH);
                        return null;
                    }

                    // For example, with a content size of 100000 the first call takes 65536 bytes,
                    // the next takes the remaining 34464, and a later call finds nothing left.
                    buf = buffer.readBytes((int) (contentSize - bytesRead));
                    bytesRead += contentSize - bytesRead;
                } else {
                    buf = buffer.readBytes(1 << 16);
                    bytesRead += 1 << 16;
                }

                return buf;

            default:
                throw new Error("Shouldn't reach here.");
        }
    }
}
