/*
 * Provides one shared Jackson mapper for cluster messages. Protobuf messages go through the custom
 * serializer and deserializer, and unknown properties are ignored. The static helpers wrap the
 * mapper and rethrow checked errors unchecked.
 */
package xin.alum.aio.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.protobuf.GeneratedMessageV3;

import lombok.SneakyThrows;

/**
 * JSON 工具类，集群消息以此序列化(protobuf消息经 ProtoSerializer/ProtoDeserializer)
 */
public final class JSONUtils {

    /**
     * The raw cast lets the deserializer register for GeneratedMessageV3 whatever its own declared
     * type parameter is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule()
                    .addSerializer(new ProtoSerializer())
                    .addDeserializer(GeneratedMessageV3.class, (JsonDeserializer) new ProtoDeserializer()));

    /**
     * 禁用
     */
    private JSONUtils() {
        // Throwing here also blocks reflective instantiation.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    @SneakyThrows
    public static <T> T fromJson(byte[] json, TypeReference<T> type) {
        return MAPPER.readValue(json, type);
    }

    @SneakyThrows
    public static <T> T fromJson(byte[] json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    @SneakyThrows
    public static byte[] toJSONByte(Object data) {
        return MAPPER.writeValueAsBytes(data);
    }
}
