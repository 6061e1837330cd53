/*
 * Checks that DisallowedModChecker.check matches file names regardless of case, and that it
 * returns null when no keyword occurs.
 */
package in.selleto.cruze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DisallowedModCheckerTest {

    @Test
    void disallowedNameIsFoundInAnyCase() {
        // "FreeCam-Fabric-1.2.JAR" lowercases to a string containing "freecam", and the returned
        // entry keeps the file name exactly as given.
        assertEquals(new DisallowedModChecker.DisallowedEntry("FreeCam-Fabric-1.2.JAR", "Freecam"),
                DisallowedModChecker.check("FreeCam-Fabric-1.2.JAR"));
    }

    @Test
    void allowedNameGivesNull() {
        assertNull(DisallowedModChecker.check("fastlight-1.3.0.jar"));
    }
}
