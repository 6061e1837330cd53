/*
 * Builds test inputs in memory: zip-format jars from alternating entry name and content arguments,
 * a minimal Fabric mod descriptor in JSON, and byte sequences that open like a class file followed
 * by UTF-8 constants.
 */
package in.selleto.cruze;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the jars that the tests scan: entries given as name, content (String or byte[]) pairs. */
final class TestJars {

    private TestJars() {}

    static Path jar(Path file, Object... entries) throws IOException {
        Files.write(file, jarBytes(entries));
        return file;
    }

    static byte[] jarBytes(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate name and content, so an odd count fails on the last entries[i +
            // 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Byte arrays are stored as they are; any other content is stored as its toString
                // in UTF-8.
                zip.write(content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the zip stream, which writes the zip's central
        // directory.
        return out.toByteArray();
    }

    static String fabricModJson(String id, String version, String minecraft) {
        // Values are spliced in without escaping, so they must not contain quotes or backslashes.
        return "{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"" + version
                + "\",\"depends\":{\"fabricloader\":\">=0.14\",\"minecraft\":\"" + minecraft + "\"}}";
    }

    /** A class file's header and UTF-8 constants, as javac writes them. */
    static byte[] classFile(String... constants) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The class-file magic, then minor version 0 and major version 61.
        out.writeBytes(new byte[]{(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61});
        for (String c : constants) {
            // Each constant is tag 1, then a two-byte length whose high byte is fixed at 0, so it
            // holds only for lengths below 256.
            out.write(1);
            out.write(0);
            out.write(c.length());
            out.writeBytes(c.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
