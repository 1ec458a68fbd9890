/*
 * Turns each received String into a Response by parsing it as JSON. Any other message passes
 * through unchanged, and malformed JSON throws JSONException.
 */
package com.obvezo.protocol;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDecoder extends OneToOneDecoder {

    private static final String TAG = ResponseDecoder.class.toString();

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws JSONException {
        if (!(msg instanceof String)) {
            return msg;
        }

        JSONObject json = new JSONObject((String) msg);
        return new Response(json);
    }
}
