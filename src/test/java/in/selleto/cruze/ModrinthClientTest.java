/*
 * Tests ModrinthClient.findClosestVersion on JSON arrays built in place, with each version written
 * as one "number loader mc" string. The cases cover an exact match and the nearest version by
 * major, minor and patch. They also cover the order in which the loader and Minecraft filters are
 * relaxed, and input with no close enough candidate.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ModrinthClientTest {

    private static JsonNode versions(String... versionLoaderMc) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String v : versionLoaderMc) {
            // Each spec is split on spaces into version, loader and Minecraft version, so none of
            // those parts may contain a space.
            String[] p = v.split(" ");
            // A comma goes before every element after the first; the builder then holds more than
            // the opening "[" of length 1.
            if (json.length() > 1) json.append(',');
            json.append("{\"version_number\":\"").append(p[0]).append("\",\"loaders\":[\"").append(p[1])
                .append("\"],\"game_versions\":[\"").append(p[2]).append("\"]}");
        }
        return new ObjectMapper().readTree(json.append(']').toString());
    }

    private static String closest(String local, JsonNode versions, String loader, String mc) {
        JsonNode v = ModrinthClient.findClosestVersion(local, versions, loader, mc);
        return v == null ? null : v.path("version_number").asText();
    }

    @Test
    void exactVersionWins() throws Exception {
        JsonNode all = versions("1.3.0 fabric 1.20.1", "1.2.1 fabric 1.20.1", "1.2.0 fabric 1.20.1");
        assertEquals("1.2.0", closest("1.2.0", all, "Fabric", "1.20.1"));
    }

    @Test
    void closestByMajorMinorPatch() throws Exception {
        JsonNode all = versions("2.2.0 fabric 1.20.1", "1.3.0 fabric 1.20.1", "1.2.0 fabric 1.20.1");
        // 1.2.4 shares major 1 and minor 2 with 1.2.0, so 1.2.0 beats 1.3.0 and 2.2.0.
        assertEquals("1.2.0", closest("1.2.4", all, "Fabric", "1.20.1"));
    }

    @Test
    void loaderAndMinecraftFiltersFallBackInOrder() throws Exception {
        JsonNode all = versions("1.3.0 fabric 1.20.1", "1.2.0 forge 1.19.2");
        // no Forge build for 1.20.1: the Minecraft filter alone is kept
        assertEquals("1.3.0", closest("1.2.0", all, "Forge", "1.20.1"));
        // no build for 1.21: the loader filter alone is kept
        assertEquals("1.2.0", closest("1.3.0", all, "Forge", "1.21"));
        // neither matches: every version is considered
        assertEquals("1.2.0", closest("1.2.0", all, "Quilt", "1.21"));
    }

    @Test
    void nothingCloseEnoughGivesNull() throws Exception {
        JsonNode all = versions("1.3.0 fabric 1.20.1", "1.2.0 fabric 1.20.1");
        // No candidate shares major 5 with 5.0.0, so the result is null.
        assertNull(closest("5.0.0", all, "Fabric", "1.20.1"));
    }
}
