/*
 * Compresses and decompresses text and bytes with either gzip or a single-entry zip archive,
 * chosen by the GZip enum. The public methods return null, empty or NONE input unchanged and route
 * everything else to private helpers. The string forms carry compressed data as Base64 of the
 * UTF-8 bytes, while the byte and ByteBuf forms carry raw compressed bytes. Stream and Base64
 * failures propagate unchecked through @SneakyThrows, except in the ByteBuf form, which catches
 * them.
 */
package xin.alum.aio.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * GZip/Zip 压缩工具类
 */
public final class GZipUtil {

    /**
     * 禁用
     */
    private GZipUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 压缩
     *
     * @return base64(压缩结果)
     */
    public static String gzip(GZip config, String args) {
        if (args == null || args.isEmpty()
                || config == GZip.NONE)
            return args;
        // A null config with non-empty args reaches this switch and throws NullPointerException.
        // For example, GZIP with "abc" gzips its 3 UTF-8 bytes and then Base64-encodes the result,
        // producing 4 characters for every 3 bytes, rounded up.
        switch (config) {
            case ZIP:
                args = zip(args);
                break;
            case GZIP:
                args = gzip(args);
                break;
        }
        // Any CRLF pairs are stripped from the encoded text before it is returned.
        return args.replace("\r\n", "");
    }

    /**
     * 解压
     *
     * @return 解压结果
     */
    public static String ungzip(GZip config, String args) {
        if (args == null || args.isEmpty()
                || config == GZip.NONE)
            return args;
        switch (config) {
            case ZIP:
                args = unzip(args);
                break;
            case GZIP:
                args = unGzip(args);
                break;
        }
        return args;
    }

    /**
     * 压缩
     *
     * @return 压缩结果
     */
    public static byte[] gzip(GZip config, byte[] args) {
        if (args == null || args.length == 0
                || config == GZip.NONE)
            return args;
        switch (config) {
            case ZIP:
                args = zip(args);
                break;
            case GZIP:
                args = gzip(args);
                break;
        }
        return args;
    }

    /**
     * 解压
     *
     * @return 明文
     */
    public static byte[] ungzip(GZip config, byte[] args) {
        if (args == null || args.length == 0
                || config == GZip.NONE)
            return args;
        switch (config) {
            case ZIP:
                args = unzip(args);
                break;
            case GZIP:
                args = unGzip(args);
                break;
        }
        return args;
    }

    /**
     * 解压
     *
     * @return 解压结果，失败时为原数据的副本
     */
    public static ByteBuf ungzip(GZip config, ByteBuf in) {
        ByteBuf out;
        final int readerIndex = in.readerIndex();
        try {
            // Reading all readable bytes advances the input's reader index, which is why the start
            // index was saved beforehand.
            byte[] req = new byte[in.readableBytes()];
            in.readBytes(req);
            out = Unpooled.wrappedBuffer(ungzip(config, req));
        } catch (Exception e) {
            // On failure the caller gets a copy of the bytes from the saved reader index to the
            // writer index, which is the original compressed input, held apart from the input
            // buffer.
            out = in.copy(readerIndex, in.writerIndex() - readerIndex);
            e.printStackTrace();
        }
        return out;
    }

    /**
     * gzip 压缩
     *
     * @param args 明文
     * @return base64(gzip压缩后)
     */
    private static String gzip(String args) {
        if (args == null || args.isEmpty())
            return args;
        final byte[] r = gzip(args.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(r);
    }

    /**
     * gzip 压缩
     *
     * @param in 明文
     * @return gzip压缩后
     */
    @SneakyThrows
    private static byte[] gzip(byte[] in) {
        if (in == null || in.length == 0)
            return in;

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(in);
        // Closing the gzip stream writes the remaining compressed data and the trailer, so it must
        // happen before the bytes are read out.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * gzip 解压
     *
     * @param inStr base64(gzip压缩后)
     * @return 明文
     */
    @SneakyThrows
    private static String unGzip(String inStr) {
        if (inStr == null)
            return null;
        final byte[] r = Base64.getDecoder().decode(inStr);
        return new String(unGzip(r), StandardCharsets.UTF_8);
    }

    /**
     * gzip 解压
     *
     * @param in gzip压缩后
     * @return 明文
     */
    @SneakyThrows
    private static byte[] unGzip(byte[] in) {
        // Null or empty input returns null here.
        if (in == null || in.length == 0)
            return null;

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
        final GZIPInputStream unGzip = new GZIPInputStream(inputStream);
        // Empty input has already returned, so this read buffer, sized to the compressed length,
        // is never zero-length.
        byte[] buffer = new byte[in.length];
        int offset;
        while ((offset = unGzip.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
        unGzip.close();
        inputStream.close();
        return out.toByteArray();
    }

    /**
     * 压缩
     *
     * @param inStr 明文
     * @return base64(压缩后)
     */
    private static String zip(String inStr) {
        // Whitespace-only text, not just empty text, is returned without being compressed.
        if (inStr == null || inStr.trim().isEmpty())
            return inStr;
        return Base64.getEncoder().encodeToString(zip(inStr.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * zip 压缩
     *
     * @param in 明文
     */
    @SneakyThrows
    private static byte[] zip(byte[] in) {
        if (in == null || in.length == 0)
            return in;

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ZipOutputStream zout = new ZipOutputStream(out);
        // The data is stored as one entry named "0", and unzip reads only the first entry,
        // whatever its name.
        zout.putNextEntry(new ZipEntry("0"));
        zout.write(in);
        zout.closeEntry();
        zout.close();
        return out.toByteArray();
    }

    /**
     * zip 解压
     *
     * @return 明文
     */
    @SneakyThrows
    private static String unzip(String text) {
        if (text == null || text.trim().isEmpty())
            return text;
        return new String(unzip(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * zip 解压
     *
     * @param in zip压缩后
     * @return 明文
     */
    @SneakyThrows
    private static byte[] unzip(byte[] in) {
        if (in == null || in.length == 0)
            return in;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
        final ZipInputStream zin = new ZipInputStream(inputStream);
        // Positions the stream at the first entry, and any later entries are ignored.
        zin.getNextEntry();
        byte[] buffer = new byte[in.length];
        int offset;
        while ((offset = zin.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
        zin.close();
        inputStream.close();
        return out.toByteArray();
    }


    /**
     * With NONE, every public method returns its input unchanged, except the ByteBuf form, which
     * still consumes the input and wraps its bytes in a new buffer.
     */
    public enum GZip {
        GZIP, ZIP, NONE
    }

}
