/*
 * Jackson deserializer that rebuilds a protobuf message from a class name followed by its binary
 * encoding, either bare or wrapped in a JSON array.
 */
package xin.alum.aio.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.google.protobuf.GeneratedMessageV3;
import lombok.SneakyThrows;

/**
 * Protobuf 反序列化
 */
public class ProtoDeserializer extends StdScalarDeserializer<Object> {

    public ProtoDeserializer() {
        super(GeneratedMessageV3.class);
    }

    @Override
    @SneakyThrows
    public Object deserialize(JsonParser p, DeserializationContext ctxt) {
        boolean inArray = p.currentToken() == JsonToken.START_ARRAY;
        if (inArray) p.nextToken();
        String className = p.getText();
        // only protobuf message classes may be instantiated from the input
        Class<?> aClass = Class.forName(className, false, ProtoDeserializer.class.getClassLoader());
        if (!GeneratedMessageV3.class.isAssignableFrom(aClass))
            throw new IllegalArgumentException("Not a protobuf message class: " + className);
        p.nextToken();
        // Calls the message class's static parseFrom(byte[]), and getBinaryValue decodes the
        // Base64 text that JSON uses for binary data.
        Object message = aClass.getMethod("parseFrom", byte[].class).invoke(null, p.getBinaryValue());
        // Steps onto the closing bracket, so the parser finishes on this value's last token.
        if (inArray) p.nextToken();
        return message;
    }
}
