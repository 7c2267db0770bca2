/*
 * Parses JSON into protobuf messages. The registry holds every message type in the given
 * descriptor's file, so Any fields of those types resolve.
 */
package xin.alum.aio.model;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import lombok.SneakyThrows;

/**
 * <p>
 * JSON 转 protobuf，Any 按描述符所在文件的消息类型解析
 * </p>
 */
public class ProtoUtil {

	private final JsonFormat.Parser parser;

	public ProtoUtil(Descriptors.Descriptor descriptor) {
		this.parser = JsonFormat.parser()
				.usingTypeRegistry(JsonFormat.TypeRegistry.newBuilder().add(descriptor.getFile().getMessageTypes()).build());
	}

	@SneakyThrows
	public Message toProto(Message.Builder builder, String json) {
		// merge adds onto what the builder already holds; parse errors are rethrown unchecked.
		parser.merge(json, builder);
		return builder.build();
	}
}
