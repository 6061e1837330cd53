/*
 * Starts stubs/standins.py with python3 on a loopback port chosen at run time (--port 0), writing
 * reports to the given folder and serving a catalog file when one is given. The constructor blocks
 * until the script prints its first line of space-separated -D flags. Tests pass those flags to a
 * child JVM or apply them here with useInThisJvm. report reads a saved report, and close stops the
 * script.
 */
package in.selleto.cruze;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/standins.py on a free loopback port; its first line gives the -D settings. */
final class StandIns implements AutoCloseable {

    private final Process process;
    private final Path reports;
    final List<String> flags;

    StandIns(Path reports, Path catalog) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/standins.py", "--port", "0",
                "--reports", reports.toString()));
        if (catalog != null) cmd.addAll(List.of("--catalog", catalog.toString()));
        // stderr is discarded, and stdout is read only for the first line.
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        if (line == null) throw new IOException("stand-ins did not start");
        // Splitting on single spaces assumes that no flag contains a space.
        flags = List.of(line.split(" "));
        this.reports = reports;
    }

    /** Points this JVM at the stand-ins (before the clients' classes load). */
    void useInThisJvm() {
        for (String flag : flags) {
            // substring(2) drops "-D", and the split limit of 2 keeps any further "=" inside the
            // value.
            String[] kv = flag.substring(2).split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
    }

    JsonNode report(String pin) throws IOException {
        return new ObjectMapper().readTree(reports.resolve(pin + ".json").toFile());
    }

    @Override
    public void close() {
        // destroy asks the script to stop and does not wait for it to exit.
        process.destroy();
    }
}
