/*
 * Converts outgoing Response objects to strings through toString and passes every other message
 * through untouched, so later pipeline handlers see responses only as strings.
 */
package transfer;

import com.obvezo.protocol.Response;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/** Receiver pipeline: a Response goes out as its JSON string, ahead of the StringEncoder. */
public class ChunkEncoder extends OneToOneEncoder {

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
        return msg instanceof Response ? msg.toString() : msg;
    }
}
