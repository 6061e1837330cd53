/*
 * Builds one POST of the given JSON to a fixed endpoint and reduces the outcome to a boolean,
 * sharing one HttpClient across all calls.
 */
package in.selleto.cruze;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends the JSON report to the staff dashboard.
 */
public final class DashboardSync {

    private DashboardSync() {}

    /**
     * Resolved once when the class loads, so the auditac.dashboard property must be set before
     * this class is first used; later changes are ignored.
     */
    private static final String URL =
        System.getProperty("auditac.dashboard", "http://localhost:8787/api/report");
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(6))
        .build();

    /** POSTs the report; true only for a 2xx answer. */
    public static boolean send(String json) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(URL))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
            // The response body is discarded; a malformed URL, a connect or request timeout, or
            // any network error ends in the catch and gives false.
            int status = HTTP.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
            return status >= 200 && status < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
