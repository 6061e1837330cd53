package in.selleto.cruze;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Megabase: hash database used when Modrinth does not know a file.
 */
public final class MegabaseClient {

    private MegabaseClient() {}

    public record MegabaseData(String name) {}

    private static final String BASE =
        System.getProperty("auditac.megabase", "https://megabase.vercel.app/api/query");

    /** The entry for this SHA-1, or null on error, no name or no answer. */
    public static MegabaseData fetch(String sha1) {
        try {
            JsonNode answer = ModrinthClient.get(BASE + "?hash=" + sha1);
            String name = answer == null ? "" : answer.path("data").path("name").asText("");
            return name.isBlank() ? null : new MegabaseData(name);
        } catch (Exception e) {
            return null;
        }
    }
}
