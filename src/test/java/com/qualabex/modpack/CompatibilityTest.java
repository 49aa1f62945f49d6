/*
 * Checks Compatibility.evaluate against one fixed requirement map. Each report starts from a full
 * baseline that passes and then has a few fields changed or removed, so each test isolates one
 * rule. Together the tests pin which check wins when several fields are wrong, and the exact
 * message for each state.
 */
package com.qualabex.modpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompatibilityTest {
    /**
     * The "*" for wibssso accepts any reported version: the ready test reports 9.9.9 for it.
     */
    private static final Map<String, String> REQUIRED = Map.of("minecraft", "1.20.1", "forge", "47.2.0",
            "wibsdscore", "2.4.0", "wibsdscore_protocol", "3", "wibssso", "*");

    /** A full, matching report with the given field/value pairs changed; a null value removes it. */
    private static Compatibility.Result evaluate(String... changes) {
        // Forge here is 47.1.3 against a required 47.2.0 and the report is still READY, so the
        // baseline depends on Forge being matched on its major version only.
        Map<String, String> reported = new HashMap<>(Map.of("minecraft", "1.20.1", "forge", "47.1.3",
                "wibsdscore", "2.4.0", "wibsdscore_protocol", "3", "wibssso", "1.0.0"));
        // Changes are read as key/value pairs; an odd count would index past the end at index + 1.
        for (int index = 0; index < changes.length; index += 2) {
            reported.put(changes[index], changes[index + 1]);
            // HashMap keeps null values, so a pair such as ("wibsdscore", null) is first stored
            // and then dropped here. That makes the field absent rather than present with a null
            // value.
            reported.values().remove(null);
        }
        return Compatibility.evaluate(REQUIRED, reported);
    }

    private static void assertResult(Compatibility.State state, String message, Compatibility.Result result) {
        assertEquals(state, result.state());
        assertEquals(message, result.message());
    }

    @Test
    void readyWhenEveryFieldMatchesOrIsWildcard() {
        Compatibility.Result result = evaluate("wibssso", "9.9.9");
        assertResult(Compatibility.State.READY, "Modpack verified. Select Demon Slayer to play.", result);
        assertTrue(result.allowsPlay());
    }

    @Test
    void missingFieldAsksForUpdateBeforeValuesAreCompared() {
        // Both a missing wibsdscore and a wrong Minecraft version are present, and the missing
        // field decides the state and message.
        assertResult(Compatibility.State.UPDATE_REQUIRED, "Update your ExampleRealm modpack, then restart Minecraft.",
                evaluate("wibsdscore", null, "minecraft", "1.19.2"));
    }

    @Test
    void wrongMinecraftVersionIsReportedBeforeOtherFields() {
        // wibsdscore is present but empty, so the wrong Minecraft version is the one reported.
        assertResult(Compatibility.State.WRONG_VERSION,
                "Demon Slayer requires Minecraft 1.20.1 with the ExampleRealm modpack.",
                evaluate("minecraft", "1.19.2", "wibsdscore", ""));
    }

    @Test
    void forgeMatchesOnMajorVersionAndOtherFieldsExactly() {
        // A new major (48) and three malformed spellings of 47 (a leading zero, two parts, "01")
        // are each treated as a mismatch rather than read as numbers.
        for (String forge : new String[] {"48.0.0", "47.01.0", "47.1", "047.1.0"}) {
            assertEquals(Compatibility.State.UPDATE_REQUIRED, evaluate("forge", forge).state(), forge);
        }
        // wibsdscore is compared exactly: 2.4.1 against 2.4.0 fails with a message worded unlike
        // the missing-field one.
        assertResult(Compatibility.State.UPDATE_REQUIRED,
                "Your ExampleRealm modpack needs an update. Restart Minecraft after updating.",
                evaluate("wibsdscore", "2.4.1"));
    }
}
