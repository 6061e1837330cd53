/*
 * Reads the Zone.Identifier alternate data stream Windows attaches to downloaded files, takes its
 * HostUrl entry and sorts the download into Modrinth, CurseForge, GitHub or Other by host. Any
 * other OS, a missing stream or a missing HostUrl line yields the shared UNKNOWN value.
 */
package in.selleto.cruze;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ZoneIdentifierReader {

    private ZoneIdentifierReader() {}

    public record ZoneInfo(String source, String url, boolean isModrinth) {}

    private static final ZoneInfo UNKNOWN = new ZoneInfo("Unknown", "", false);

    /**
     * '.' stops at a line break, so the capture ends at the end of the HostUrl line, and the trim
     * below drops a trailing carriage return.
     */
    private static final Pattern HOST_URL = Pattern.compile("HostUrl=(.+)");

    public static ZoneInfo read(String filePath) {
        if (!OS.isWindows()) return UNKNOWN;
        // java.io opens the alternate data stream; the NIO path parser rejects its ':'
        try (var in = new FileInputStream(filePath + ":Zone.Identifier")) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return parseContent(content);
        } catch (Exception ignored) {
            return UNKNOWN;
        }
    }

    private static ZoneInfo parseContent(String content) {
        Matcher m = HOST_URL.matcher(content);
        if (m.find()) {
            String url = m.group(1).trim();
            // Classify the download source by host
            String source;
            // The first matching host wins, tested as substrings of the whole URL, and isModrinth
            // is true exactly when the source is "Modrinth".
            if (url.contains("modrinth.com")) {
                source = "Modrinth";
            } else if (url.contains("curseforge.com")) {
                source = "CurseForge";
            } else if (url.contains("github.com")) {
                source = "GitHub";
            } else {
                source = "Other";
            }
            return new ZoneInfo(source, url, url.contains("modrinth.com"));
        }
        return UNKNOWN;
    }
}
