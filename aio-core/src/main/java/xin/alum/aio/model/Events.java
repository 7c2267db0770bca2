/*
 * Wraps a key, a timestamp and a payload as a reply message whose body is a serialized protobuf
 * Packet. getBody and toString both rebuild the Packet through toPacket: one returns its bytes,
 * the other compact JSON.
 */
package xin.alum.aio.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

import xin.alum.aio.constant.AioConstant;

/**
 * <p>
 * 事件消息，以 Packet 形式下发
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Events<T> extends Transportable {

	/**
	 * The registry holds the Aio file's message types, so Any payloads of those types print as
	 * JSON objects; any other Any type makes print throw, rethrown unchecked.
	 */
	private static final JsonFormat.Printer PRINTER = JsonFormat.printer().omittingInsignificantWhitespace()
			.usingTypeRegistry(JsonFormat.TypeRegistry.newBuilder().add(Aio.getDescriptor().getMessageTypes()).build());

	private String key;

	/**
	 * 数据：Any原样下发，其他protobuf消息打包为Any，其余转为Data文本
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.WRAPPER_ARRAY)
	private T data;

	public Events() {
		this(null, System.currentTimeMillis(), null);
	}

	public Events(String key) {
		this(key, System.currentTimeMillis(), null);
	}

	public Events(String key, T data) {
		this(key, System.currentTimeMillis(), data);
	}

	/**
	 * The shorter constructors pass the current time in milliseconds.
	 */
	public Events(String key, Long timestamp, T data) {
		this.key = key;
		this.data = data;
		setTimestamp(timestamp);
	}

	@Override
	public int getTag() {
		return AioConstant.DATA_TYPE_REPLY;
	}

	@Override
	public byte[] getBody() {
		return toPacket().toByteArray();
	}

	private Aio.Packet toPacket() {
		// A null key becomes an empty string, since protobuf setters reject null; with null data
		// the data field stays unset.
		Aio.Packet.Builder packet = Aio.Packet.newBuilder().setKey(key == null ? "" : key).setTimestamp(getTimestamp());
		if (data instanceof Any) {
			packet.setData((Any) data);
		} else if (data instanceof Message) {
			packet.setData(Any.pack((Message) data));
		} else if (data != null) {
			// Any other object goes out as its toString text inside an Aio.Data, so an Integer 42
			// arrives as the string "42".
			packet.setData(Any.pack(Aio.Data.newBuilder().setData(data.toString()).build()));
		}
		return packet.build();
	}

	@SneakyThrows
	@Override
	public String toString() {
		return PRINTER.print(toPacket());
	}
}
