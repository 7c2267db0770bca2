/*
 * Base for transported messages. Subclasses provide raw bytes and a tag. The first toProto or
 * toJson call builds the wire form, applies the global gzip setting and caches it, and later calls
 * reuse the cache. Both caches are cleared when the reference count reaches zero, and Jackson
 * skips them.
 */
package xin.alum.aio.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.AbstractReferenceCounted;
import io.netty.util.ReferenceCounted;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import lombok.Data;

import xin.alum.aio.util.GZipUtil;

/**
 * <p>
 * 传输对象
 * </p>
 */
@Data
public abstract class Transportable extends AbstractReferenceCounted {

	@JsonIgnore
	protected final InternalLogger logger = InternalLoggerFactory.getInstance(this.getClass());

	@JsonIgnore

	protected String json;

	@JsonIgnore

	protected byte[] body;

	/**
	 * 优先级
	 */
	private Integer priority = 0;

	/**
	 * 消息生成时间LocalTimestamp
	 */
	private Long timestamp;

	@JsonIgnore

	public abstract byte[] getBody();

	public abstract int getTag();

	@JsonIgnore

	public ByteBuf toProto() {
		// Built once, so changes to the subclass after the first call are not reflected in later
		// buffers.
		if (this.body == null) {
			this.body = this.getBody();
			this.body = GZipUtil.gzip(xin.alum.aio.Aio.properties.getGzip(), this.body);
		}
		// Each call returns a new copy of the cached bytes, and the caller owns that buffer.
		return Unpooled.copiedBuffer(this.body);
	}

	@JsonIgnore

	public String toJson() {
		try {
			if (this.json == null) {
				this.json = this.toString();
				this.json = GZipUtil.gzip(xin.alum.aio.Aio.properties.getGzip(), this.json);
			}
		} catch (Exception e) {
			// If gzip fails, json already holds the toString result, so the uncompressed text is
			// returned.
			logger.error(e);
		}
		return this.json;
	}

	@Override
	protected void deallocate() {
		this.json = null;
		this.body = null;
	}

	@Override
	public ReferenceCounted touch(Object hint) {
		return this;
	}

}
