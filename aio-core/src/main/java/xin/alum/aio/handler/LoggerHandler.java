/*
 * Netty LoggingHandler that tags each read and write log entry with the channel's platform and UID
 * attributes. In both directions the message is still passed on.
 */
package xin.alum.aio.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.logging.ByteBufFormat;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import xin.alum.aio.constant.AioAttr;

public class LoggerHandler extends LoggingHandler {

	public LoggerHandler() {
		super();
	}

	public LoggerHandler(ByteBufFormat byteBufFormat) {
		super(byteBufFormat);
	}

	public LoggerHandler(LogLevel level) {
		// The level-only constructor fixes the hex-dump format for buffer contents.
		super(level, ByteBufFormat.HEX_DUMP);
	}


	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The message is formatted only when the configured level is enabled, so disabled logging
		// costs no string building.
		if (logger.isEnabled(internalLevel)) {
			logger.log(internalLevel, format(ctx, String.format("READ-PF-%s-UID-%s", ctx.attr(AioAttr.PLATFORM),ctx.attr(AioAttr.UID)), msg));
		}
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (logger.isEnabled(internalLevel)) {
			logger.log(internalLevel, format(ctx, String.format("WRITE-PF-%s-UID-%s", ctx.attr(AioAttr.PLATFORM),ctx.attr(AioAttr.UID)), msg));
		}
		// The original promise is passed on, so the writer still sees the real write outcome.
		ctx.write(msg, promise);
	}

}
