/*
 * Jackson serializer that writes a protobuf message as a JSON array holding class names followed
 * by the message's binary bytes.
 */
package xin.alum.aio.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.google.protobuf.GeneratedMessageV3;

import java.io.IOException;

/**
 * Protobuf 序列化
 */
public class ProtoSerializer extends StdScalarSerializer<GeneratedMessageV3> {

    public ProtoSerializer() {
        super(GeneratedMessageV3.class);
    }

    @Override
    public void serialize(GeneratedMessageV3 generatedMessageV3, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        serialize(generatedMessageV3, jsonGenerator, serializerProvider, false);
    }

    /**
     * isProperty drops the leading GeneratedMessageV3 name. For example, a message Foo whose bytes
     * are 0x08 0x01 becomes ["com.google.protobuf.GeneratedMessageV3", "Foo", "CAE="] in JSON, or
     * ["Foo", "CAE="] when isProperty is true.
     */
    public void serialize(GeneratedMessageV3 value, JsonGenerator gen, SerializerProvider provider, boolean isProperty) throws IOException {
        final byte[] bytes = value.toByteArray();
        gen.writeStartArray();
        if (!isProperty)
            gen.writeString(GeneratedMessageV3.class.getName());
        gen.writeString(value.getClass().getName());
        gen.writeBinary(bytes);
        gen.writeEndArray();
    }

    @Override
    public void serializeWithType(GeneratedMessageV3 value, JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
        // With polymorphic typing on, the type serializer writes the type id around the body, so
        // the body passes isProperty true and leaves out its own base-class name.
        WritableTypeId typeId = typeSer.typeId(value, GeneratedMessageV3.class, JsonToken.VALUE_STRING);
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(gen, typeId);
        serialize(value, gen, provider, true);
        typeSer.writeTypeSuffix(gen, typeIdDef);
    }
}
