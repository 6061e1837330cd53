/*
 * Looks up a local mod jar on the Modrinth API and turns the reply into a ModData record. Three
 * public entry points take a file hash, a mod id or a file name. The id and file-name paths first
 * try the project endpoint by slug, then fall back to a search, and pass the project's version
 * list to resolveVersions. resolveVersions picks an exact, nearby or newest version through
 * findClosestVersion and hands it to buildFromProject. Every HTTP call goes through get, which
 * returns null for any status other than 200, and the client and mapper are shared statics, so no
 * state is kept between lookups.
 */
package in.selleto.cruze;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Modrinth API client:
 * - lookup by file hash, mod id or file name
 * - exact version, then closest version, then latest version fallback
 */
public final class ModrinthClient {

    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private ModrinthClient() {}

    /**
     * API root, overridable through a system property; every request URL is built by appending a
     * path to it.
     */
    private static final String BASE = System.getProperty("auditac.modrinth", "https://api.modrinth.com/v2");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client serves all lookups; it follows normal redirects and stops connecting after 6
     * seconds, while get adds an 8-second limit per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(6))
        .build();

    /** Result from a Modrinth lookup */
    public static class ModData {
        /**
         * Fields default to empty strings, zero and false, so callers can read any field of a miss
         * without null checks; an empty name is what marks a miss.
         */
        public String  name               = "";
        public String  slug               = "";
        public long    expectedSize       = 0;
        public String  versionNumber      = "";
        public String  fileName           = "";
        public String  modrinthUrl        = "";
        public boolean foundByHash        = false;
        public boolean exactMatch         = false;
        public boolean latestVersion      = false;
        /**
         * Holds how the version was chosen, e.g. "Exact Hash", "Exact Filename", "Exact Version",
         * "Closest Version" or "Latest Version (Fabric)"; it stays "No Match" on empty results.
         */
        public String  matchType          = "No Match";
        public String  loaderType         = "Unknown";

        /**
         * Found means a non-empty name; buildFromProject returns an empty record when the title is
         * empty, so a result without a title never counts as found.
         */
        public boolean isFound() { return !name.isEmpty(); }
        /**
         * Each call returns a new instance, so a caller may change the returned record without
         * affecting any other result.
         */
        public static ModData empty() { return new ModData(); }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  hash lookup (direct endpoint)
    // ════════════════════════════════════════════════════════════════════════

    public static ModData fetchByHash(String hash) {
        // Makes two requests: the version owning the hash, then its project for title and slug;
        // any exception, missing field or non-200 reply gives an empty result instead of an
        // exception.
        try {
            // The hash is lower-cased before going into the path, so upper-case hex input gives
            // the same lookup.
            JsonNode version = get(BASE + "/version_file/" + hash.toLowerCase());
            if (version == null || !version.has("project_id")) return ModData.empty();

            String projectId = version.path("project_id").asText();
            JsonNode project = get(BASE + "/project/" + projectId);
            JsonNode file    = firstFile(version);
            // Both the project and at least one file entry are required; file name and size come
            // from the version's first listed file.
            if (project == null || file == null) return ModData.empty();

            ModData d = new ModData();
            d.name          = project.path("title").asText();
            d.slug          = project.path("slug").asText();
            d.versionNumber = version.path("version_number").asText();
            d.fileName      = file.path("filename").asText();
            d.expectedSize  = file.path("size").asLong();
            d.modrinthUrl   = url(d.slug, version.path("id").asText());
            d.foundByHash   = true;
            // A hash hit pins the exact file, so it counts as exact even though no local version
            // string is compared.
            d.exactMatch    = true;
            d.matchType     = "Exact Hash";
            d.loaderType    = loaderOf(version.path("loaders"));
            return d;
        } catch (Exception e) { return ModData.empty(); }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  mod-ID lookup: project endpoint first, then search
    // ════════════════════════════════════════════════════════════════════════

    public static ModData fetchByModId(String modId, String version,
                                        String preferredLoader, String mcVersion) {
        // Exceptions from the direct lookup are swallowed so a failed or unknown slug still
        // reaches the search step.
        try {
            // STEP 1 — direct project endpoint
            JsonNode project = get(BASE + "/project/" + modId);
            // get returns null for a non-200 reply, so an unknown project goes straight to the
            // search.
            if (project != null && project.has("id")) {
                JsonNode versions = get(BASE + "/project/" + modId + "/version");
                if (versions != null) {
                    ModData d = resolveVersions(project, null, versions, version,
                                                 preferredLoader, mcVersion);
                    // Only a found result returns here; an empty one, such as a project with no
                    // title, also falls through to the search.
                    if (d.isFound()) return d;
                }
            }
        } catch (Exception ignored) {}

        // STEP 2 — fall back to quoted search
        return modIdSearch(modId, version, preferredLoader, mcVersion);
    }

    /**
     * Searches mods for the quoted id, scores up to five hits against it and resolves the versions
     * of the best one; returns empty when no hit scores above zero.
     */
    private static ModData modIdSearch(String modId, String localVersion,
                                        String preferredLoader, String mcVersion) {
        try {
            // Query and facet JSON are URL-encoded; the facet limits hits to mods and the quotes
            // keep the id as one phrase.
            String url = BASE + "/search?query=" + enc("\"" + modId + "\"")
                       + "&facets=" + enc("[[\"project_type:mod\"]]") + "&limit=5";
            JsonNode search = get(url);
            if (search == null) return ModData.empty();
            JsonNode hits = search.path("hits");
            if (!hits.isArray() || hits.isEmpty()) return ModData.empty();

            // Find best match by slug / project id / title
            JsonNode best = null; int bestScore = 0;
            // Scores add up and are case-sensitive: a slug equal to the id scores 100 plus 40 for
            // containing it (140), beating a title equal to it, which scores 80 plus 50 (130).
            for (JsonNode hit : hits) {
                int score = 0;
                if (slug(hit).equals(modId))                      score += 100;
                if (hit.path("project_id").asText().equals(modId)) score += 100;
                if (title(hit).equals(modId))                     score += 80;
                if (title(hit).contains(modId))                   score += 50;
                if (slug(hit).contains(modId))                    score += 40;
                // Strict greater-than keeps the earliest hit on ties, and a hit scoring 0 is never
                // chosen.
                if (score > bestScore) { bestScore = score; best = hit; }
            }
            if (best == null) return ModData.empty();
            JsonNode versions = get(BASE + "/project/" + best.path("project_id").asText() + "/version");
            if (versions == null) return ModData.empty();
            // project is null here, so buildFromProject takes title and slug from the search hit.
            return resolveVersions(null, best, versions, localVersion, preferredLoader, mcVersion);
        } catch (Exception e) { return ModData.empty(); }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  filename lookup
    // ════════════════════════════════════════════════════════════════════════

    public static ModData fetchByFilename(String filename, String preferredLoader, String mcVersion) {
        // Strip junk suffixes
        String clean = filename.replaceAll("\\.temp\\.jar$|\\.tmp\\.jar$|_1\\.jar$", ".jar");
        // Example: "sodium_1.jar" became "sodium.jar" above and is "sodium" here. The loader tests
        // that follow check "neoforge" before "forge" because any name containing the first also
        // contains the second; a loader word in the name overrides the caller's preferredLoader.
        String nameNoExt = clean.replaceAll("\\.jar$", "");

        // Detect loader from filename
        if (filename.toLowerCase().contains("fabric")) preferredLoader = "Fabric";
        else if (filename.toLowerCase().contains("neoforge")) preferredLoader = "NeoForge";
        else if (filename.toLowerCase().contains("forge")) preferredLoader = "Forge";

        // Extract version
        String localVersion = "";
        String baseName     = nameNoExt;
        // find takes the leftmost match that reaches the end: "sodium-fabric-0.5.3" gives version
        // "0.5.3" and base "sodium-fabric", and "mod-1.2.3-beta" gives "1.2.3-beta"; a name
        // without a trailing numeric part leaves localVersion empty.
        Matcher vm = Pattern.compile("[-_](v?[\\d.]+(?:-[a-zA-Z0-9]+)?)$").matcher(nameNoExt);
        if (vm.find()) { localVersion = vm.group(1); baseName = nameNoExt.substring(0, nameNoExt.length() - vm.group(0).length()); }
        // Case-insensitive removal of one trailing loader tag, so "sodium-fabric" becomes
        // "sodium".
        baseName = baseName.replaceAll("(?i)-fabric$|-forge$|-neoforge$", "");

        // Try direct project endpoint
        for (String slug : List.of(baseName.toLowerCase(), nameNoExt.toLowerCase())) {
            // Slugs are tried in order: cleaned base name, then the whole name without extension,
            // both lower-cased; an exception on one is ignored so the next is still tried.
            try {
                JsonNode project  = get(BASE + "/project/" + slug);
                JsonNode versions = get(BASE + "/project/" + slug + "/version");
                // A file-name match in any version wins over version matching; both the cleaned
                // and the raw name are accepted.
                if (project != null && versions != null) {
                    // Check for exact filename match
                    for (JsonNode v : versions)
                        for (JsonNode file : v.path("files"))
                            if (file.path("filename").asText().equals(clean)
                                    || file.path("filename").asText().equals(filename))
                                return buildFromProject(project, null, v, versions, localVersion, "Exact Filename");
                    // With no file-name match, matching uses the extracted local version; if that
                    // is empty, resolveVersions takes its latest-version path.
                    ModData d = resolveVersions(project, null, versions, localVersion, preferredLoader, mcVersion);
                    if (d.isFound()) return d;
                }
            } catch (Exception ignored) {}
        }

        // Search
        try {
            // Searches on the base name; unlike the mod-id path, the first hit is taken without
            // scoring.
            String url = BASE + "/search?query=" + enc("\"" + baseName + "\"")
                       + "&facets=" + enc("[[\"project_type:mod\"]]") + "&limit=5";
            JsonNode search = get(url);
            if (search == null) return ModData.empty();
            JsonNode hits = search.path("hits");
            if (!hits.isArray() || hits.isEmpty()) return ModData.empty();

            JsonNode hit = hits.get(0);
            JsonNode versions = get(BASE + "/project/" + hit.path("project_id").asText() + "/version");
            if (versions == null) return ModData.empty();

            // Exact filename in file list
            for (JsonNode v : versions)
                for (JsonNode file : v.path("files"))
                    if (file.path("filename").asText().equals(clean)
                            || file.path("filename").asText().equals(filename))
                        return buildFromProject(null, hit, v, versions, localVersion, "Exact Filename");

            // Same version resolution as the direct path, with the search hit supplying title and
            // slug.
            return resolveVersions(null, hit, versions, localVersion, preferredLoader, mcVersion);
        } catch (Exception e) { return ModData.empty(); }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  find closest version (semantic version matching)
    // ════════════════════════════════════════════════════════════════════════

    static JsonNode findClosestVersion(String localVersion, JsonNode versionsArray,
                                        String preferredLoader, String mcVersion) {
        // Returns null for a null or blank local version or an empty or non-array list, which
        // sends resolveVersions to latest-version selection.
        if (localVersion == null || localVersion.isBlank() || versionsArray == null
                || !versionsArray.isArray() || versionsArray.isEmpty()) return null;

        List<JsonNode> all = new ArrayList<>(); versionsArray.forEach(all::add);
        // Narrowing relaxes step by step: loader and game version, then game version only, then
        // loader only, then everything; loaderMatch is false for a null loader, so with no
        // preferred loader only the game-version filter can narrow.
        List<JsonNode> filtered = all.stream()
            .filter(v -> loaderMatch(v, preferredLoader) && mcMatch(v, mcVersion))
            .toList();
        if (filtered.isEmpty() && mcVersion != null && !mcVersion.isBlank())
            filtered = all.stream().filter(v -> mcMatch(v, mcVersion)).toList();
        if (filtered.isEmpty())
            filtered = all.stream().filter(v -> loaderMatch(v, preferredLoader)).toList();
        // Every earlier filter came back empty, so all versions are kept; the list is non-empty
        // from here on.
        if (filtered.isEmpty()) filtered = all;

        // Exact
        for (JsonNode v : filtered)
            if (localVersion.equals(v.path("version_number").asText())) return v;

        // Semantic fuzzy
        try {
            // Three-part distance weights squared differences by 100, 10 and 1. For local 1.2.3,
            // version 1.2.5 scores 2 and 1.3.0 scores sqrt(19), about 4.36, and both pass the
            // limit below 10. Version 2.2.3 scores exactly 10 and fails, so any major difference
            // is rejected here.
            var lm = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(localVersion);
            if (lm.find()) {
                // parseInt throws on digit runs beyond int range; the catch then skips both fuzzy
                // stages and goes to the substring test.
                int ma=Integer.parseInt(lm.group(1)),mi=Integer.parseInt(lm.group(2)),pa=Integer.parseInt(lm.group(3));
                JsonNode closest=null; double best=Double.MAX_VALUE;
                for (JsonNode v : filtered) {
                    // Only the first x.y.z in each version string counts, so "mc1.20.1-0.5.3"
                    // reads as 1.20.1.
                    var vm = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(v.path("version_number").asText());
                    if (vm.find()) {
                        double d = Math.sqrt(Math.pow(ma-Integer.parseInt(vm.group(1)),2)*100
                                 +Math.pow(mi-Integer.parseInt(vm.group(2)),2)*10
                                 +Math.pow(pa-Integer.parseInt(vm.group(3)),2));
                        // Strict less-than keeps the earliest of equally close versions.
                        if (d<best){best=d;closest=v;}
                    }
                }
                if (closest!=null&&best<10) return closest;
            }
            // Reached when no three-part candidate was close enough or the local version has two
            // parts; with weights 10 and 1 and a limit below 5, local 1.2 accepts 1.4 (2) and 2.2
            // (sqrt(10), about 3.16).
            var lm2=Pattern.compile("(\\d+)\\.(\\d+)").matcher(localVersion);
            if (lm2.find()) {
                int ma=Integer.parseInt(lm2.group(1)),mi=Integer.parseInt(lm2.group(2));
                JsonNode closest=null; double best=Double.MAX_VALUE;
                for (JsonNode v : filtered) {
                    var vm=Pattern.compile("(\\d+)\\.(\\d+)").matcher(v.path("version_number").asText());
                    if (vm.find()) {
                        double d=Math.sqrt(Math.pow(ma-Integer.parseInt(vm.group(1)),2)*10+Math.pow(mi-Integer.parseInt(vm.group(2)),2));
                        if (d<best){best=d;closest=v;}
                    }
                }
                if (closest!=null&&best<5) return closest;
            }
        } catch (NumberFormatException ignored) {}

        // Last resort is plain containment: local "0.5" matches both "0.5.3" and "10.5".
        for (JsonNode v : filtered)
            if (v.path("version_number").asText().contains(localVersion)) return v;
        return null;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  resolve versions → build ModData
    // ════════════════════════════════════════════════════════════════════════

    private static ModData resolveVersions(JsonNode project, JsonNode hit, JsonNode versions,
                                            String localVersion, String preferredLoader, String mcVersion) {
        // matched is non-null only when localVersion is non-blank, so the equals call below always
        // has a value to compare.
        JsonNode matched = findClosestVersion(localVersion, versions, preferredLoader, mcVersion);
        if (matched != null) {
            return buildFromProject(project, hit, matched, versions, localVersion,
                    localVersion.equals(matched.path("version_number").asText()) ? "Exact Version" : "Closest Version");
        }
        // Latest for preferred loader + MC
        for (JsonNode v : versions)
            if (loaderMatch(v, preferredLoader) && mcMatch(v, mcVersion)) {
                // Takes the first version in list order that fits both loader and game version;
                // buildFromProject treats element 0 as the latest.
                String loader = loaderOf(v.path("loaders"));
                return buildFromProject(project, hit, v, versions, localVersion, "Latest Version (" + loader + ")");
            }
        // Ignores loader and game version entirely and takes element 0.
        if (versions.isArray() && !versions.isEmpty()) {
            JsonNode v = versions.get(0);
            return buildFromProject(project, hit, v, versions, localVersion, "Latest Version (" + loaderOf(v.path("loaders")) + ")");
        }
        // Reached only for an empty or non-array version list.
        return ModData.empty();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  builder
    // ════════════════════════════════════════════════════════════════════════

    private static ModData buildFromProject(JsonNode project, JsonNode hit,
                                             JsonNode version, JsonNode allVersions,
                                             String originalVersion, String matchType) {
        // project takes precedence; otherwise the search hit supplies title and slug, so at least
        // one of the two must be non-null.
        String title = project != null ? project.path("title").asText("") : title(hit);
        String sl    = project != null ? project.path("slug").asText("")  : slug(hit);
        JsonNode file = firstFile(version);
        // An empty title returns an empty record before any field is filled.
        if (title.isEmpty()) return ModData.empty();

        ModData d = new ModData();
        d.name          = title;
        d.slug          = sl;
        d.versionNumber = version.path("version_number").asText();
        // A missing file list leaves the file name empty and the size 0 instead of failing.
        d.fileName      = file != null ? file.path("filename").asText() : "";
        d.expectedSize  = file != null ? file.path("size").asLong() : 0;
        d.modrinthUrl   = url(sl, version.path("id").asText());
        // Compared with the caller's local version; a null original version always gives false.
        d.exactMatch    = d.versionNumber.equals(originalVersion);
        // Latest means the same version id as element 0 of the list.
        d.latestVersion = allVersions.isArray() && !allVersions.isEmpty()
                          && allVersions.get(0).path("id").asText().equals(version.path("id").asText());
        d.matchType     = matchType;
        d.loaderType    = loaderOf(version.path("loaders"));
        return d;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  helpers
    // ════════════════════════════════════════════════════════════════════════

    private static JsonNode firstFile(JsonNode version) {
        JsonNode files = version.path("files");
        // Returns the first file entry, or null when "files" is missing or empty; path returns a
        // missing node rather than null.
        return files.isArray() && !files.isEmpty() ? files.get(0) : null;
    }

    /**
     * Case-insensitive membership test; a null loader or a missing loaders array gives false.
     */
    private static boolean loaderMatch(JsonNode version, String loader) {
        for (JsonNode l : version.path("loaders"))
            if (l.asText().equalsIgnoreCase(loader)) return true;
        return false;
    }

    /**
     * A null or blank game version accepts every version; otherwise exact string equality is
     * needed, so "1.20" does not match "1.20.1".
     */
    private static boolean mcMatch(JsonNode version, String mcVer) {
        if (mcVer == null || mcVer.isBlank()) return true;
        for (JsonNode gv : version.path("game_versions"))
            if (gv.asText().equals(mcVer)) return true;
        return false;
    }

    /**
     * Elements are checked in array order, so ["quilt","fabric"] gives "Quilt"; if no id is
     * recognised, the first element's raw text is returned, and a missing or empty array gives
     * "Unknown".
     */
    static String loaderOf(JsonNode loaders) {
        if (!loaders.isArray()) return "Unknown";
        for (JsonNode l : loaders) {
            String s = l.asText();
            if ("fabric".equals(s))   return "Fabric";
            if ("forge".equals(s))    return "Forge";
            if ("neoforge".equals(s)) return "NeoForge";
            if ("quilt".equals(s))    return "Quilt";
        }
        return loaders.isEmpty() ? "Unknown" : loaders.get(0).asText();
    }

    /**
     * The web link is always built under the /mod/ path from the slug and version id.
     */
    private static String url(String slug, String versionId) {
        return "https://modrinth.com/mod/" + slug + "/version/" + versionId;
    }

    /**
     * Yields an empty string when the field is absent, so the scoring comparisons never see null.
     */
    private static String slug(JsonNode n)  { return n.path("slug").asText(""); }
    private static String title(JsonNode n) { return n.path("title").asText(""); }

    /**
     * UTF-8 form encoding: spaces become "+" and quotes and brackets are percent-escaped.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Blocking GET with an 8-second timeout and a fixed User-Agent; network, interruption and JSON
     * parse errors propagate for callers to catch.
     */
    static JsonNode get(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("User-Agent", "CruzeModAnalyzer/6.0 (analyzer.example)")
            .timeout(Duration.ofSeconds(8))
            .GET().build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any other status, such as 404 for an unknown slug or hash, gives null without reading
        // the body as JSON.
        return resp.statusCode() == 200 ? MAPPER.readTree(resp.body()) : null;
    }
}
