/*
 * Reads a mod jar's loader metadata into a JarModInfo of mod id, version, first Minecraft version
 * and loader name. parse opens the jar and hands it to readMetadata, which tries each loader's
 * descriptor in a fixed order and stops at the first one present. parseToml or info then turn that
 * descriptor into the record, both passing the game range through mcVersion. Any failure,
 * including malformed JSON, yields the shared UNKNOWN record instead of an exception.
 */
package in.selleto.cruze;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a mod jar's own metadata: Fabric, Quilt, NeoForge, Forge or legacy Forge (mcmod.info).
 */
public final class JarParser {

    private JarParser() {}

    public record JarModInfo(String modId, String version, String mcVersion, String modLoader) {}

    private static final JarModInfo UNKNOWN = new JarModInfo("", "", "", "Unknown");

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern MC_VERSION = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");
    /**
     * Matches key = "value" or key = 'value' at the start of a line; unquoted values such as
     * numbers or booleans are skipped, and a value holding a quote of either kind is not captured.
     */
    private static final Pattern TOML_VALUE = Pattern.compile("(?m)^\\s*(\\w+)\\s*=\\s*[\"']([^\"']*)[\"']");

    // ════════════════════════════════════════════════════════════════════════
    //  entry point — never throws
    // ════════════════════════════════════════════════════════════════════════

    public static JarModInfo parse(Path jar) {
        try (JarFile jf = new JarFile(jar.toFile())) {
            JarModInfo info = readMetadata(jf);
            // Only a version equal to this literal placeholder is replaced, by the manifest's
            // Implementation-Version or by "" when the manifest or attribute is missing.
            if (!"${file.jarVersion}".equals(info.version())) return info;
            Manifest mf = jf.getManifest();
            String v = mf == null ? null : mf.getMainAttributes().getValue("Implementation-Version");
            return new JarModInfo(info.modId(), v == null ? "" : v, info.mcVersion(), info.modLoader());
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * The order decides which descriptor wins, so a jar holding both fabric.mod.json and
     * quilt.mod.json is reported as Fabric.
     */
    private static JarModInfo readMetadata(JarFile jf) throws IOException {
        String text = read(jf, "fabric.mod.json");
        if (text != null) {
            JsonNode n = MAPPER.readTree(text);
            return info(n.path("id"), n.path("version"), n.path("depends").path("minecraft"), "Fabric");
        }
        text = read(jf, "quilt.mod.json");
        if (text != null) {
            JsonNode q = MAPPER.readTree(text).path("quilt_loader");
            JsonNode mc = null;
            // Takes the versions of the first dependency whose id is minecraft; a plain string
            // entry has no id field, so path gives a missing node whose asText is "" and it is
            // skipped.
            for (JsonNode dep : q.path("depends"))
                if (mc == null && "minecraft".equals(dep.path("id").asText())) mc = dep.path("versions");
            return info(q.path("id"), q.path("version"), mc, "Quilt");
        }
        text = read(jf, "META-INF/neoforge.mods.toml");
        if (text != null) return parseToml(text, "NeoForge");
        text = read(jf, "META-INF/mods.toml");
        if (text != null) return parseToml(text, "Forge");
        text = read(jf, "mcmod.info");
        if (text != null) {
            JsonNode n = MAPPER.readTree(text);
            // Accepts both a bare array and an object wrapping modList; path(0) on an empty list
            // yields missing nodes, so the fields come out "" rather than failing.
            JsonNode mod = (n.has("modList") ? n.path("modList") : n).path(0);
            return info(mod.path("modid"), mod.path("version"), mod.path("mcversion"), "Forge (Legacy)");
        }
        return UNKNOWN;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  helpers
    // ════════════════════════════════════════════════════════════════════════

    /** [[mods]] gives id and version; the [[dependencies.*]] block on "minecraft" gives its range. */
    private static JarModInfo parseToml(String toml, String loader) {
        String modId = "", version = "", mc = "";
        // The lookahead keeps each '[' in its piece, so every section after the first begins with
        // its header and startsWith can test it.
        for (String section : toml.split("(?m)^\\s*(?=\\[)")) {
            Map<String, String> values = new HashMap<>();
            Matcher m = TOML_VALUE.matcher(section);
            while (m.find()) values.putIfAbsent(m.group(1), m.group(2));
            // Only the first [[mods]] block is used, so a jar declaring several mods reports the
            // first one.
            if (section.startsWith("[[mods]]") && modId.isEmpty()) {
                modId   = values.getOrDefault("modId", "");
                version = values.getOrDefault("version", "");
            } else if (section.startsWith("[[dependencies") && mc.isEmpty()
                    && "minecraft".equals(values.get("modId"))) {
                mc = mcVersion(values.getOrDefault("versionRange", ""));
            }
        }
        return new JarModInfo(modId, version, mc, loader);
    }

    private static JarModInfo info(JsonNode id, JsonNode version, JsonNode mc, String loader) {
        StringBuilder range = new StringBuilder();
        // An array of ranges is joined with spaces, e.g. [">=1.20", "<1.21"] becomes ">=1.20 <1.21
        // ", from which mcVersion takes 1.20; a missing node gives "".
        if (mc != null && mc.isArray()) mc.forEach(v -> range.append(v.asText()).append(' '));
        else if (mc != null) range.append(mc.asText());
        return new JarModInfo(id.asText(), version.asText(), mcVersion(range.toString()), loader);
    }

    /** First concrete x.y or x.y.z of a version range such as "~1.20.1", ">=1.20" or "[1.20.1,1.21)". */
    private static String mcVersion(String range) {
        Matcher m = MC_VERSION.matcher(range);
        // A range with no dotted number, such as "*", gives "".
        return m.find() ? m.group() : "";
    }

    /**
     * Returns null rather than "" for an absent entry, so readMetadata can tell a missing
     * descriptor from an empty one.
     */
    private static String read(JarFile jf, String name) throws IOException {
        JarEntry e = jf.getJarEntry(name);
        if (e == null) return null;
        try (InputStream in = jf.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
