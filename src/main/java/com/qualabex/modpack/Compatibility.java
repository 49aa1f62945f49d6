/*
 * Decides whether a client's reported modpack fields meet a required set and returns the first
 * failing state with a player message, or READY. Checks run in a fixed order: identical key sets,
 * then an exact minecraft match, then each field in turn. Because of this order, a missing or
 * extra key reports an update even when the versions also differ.
 */
package com.qualabex.modpack;

import java.util.Map;

/** Modpack compatibility evaluation. */
public final class Compatibility {
    public enum State { CHECKING, READY, NOT_DETECTED, UPDATE_REQUIRED, WRONG_VERSION, EXEMPT }

    public record Result(State state, String message) {
        /**
         * Only READY and EXEMPT let the player proceed; every other state blocks play.
         */
        public boolean allowsPlay() { return state == State.READY || state == State.EXEMPT; }
    }

    /**
     * Accepts only three dot-separated numbers without leading zeros, each up to five digits, then
     * compares the text before the first dot. For example, "47.1.0" with "47.2.3" passes, "47.1.0"
     * with "48.0.0" fails, and "47.1" fails the pattern.
     */
    private static boolean compatibleForgeMajor(String required, String actual) {
        String version = "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})";
        if (!required.matches(version) || !actual.matches(version)) return false;
        return required.substring(0, required.indexOf('.'))
                .equals(actual.substring(0, actual.indexOf('.')));
    }

    private Compatibility() {}

    public static Result evaluate(Map<String, String> required, Map<String, String> reported) {
        if (!required.keySet().equals(reported.keySet())) {
            return new Result(State.UPDATE_REQUIRED, "Update your ExampleRealm modpack, then restart Minecraft.");
        }
        if (!required.get("minecraft").equals(reported.get("minecraft"))) {
            return new Result(State.WRONG_VERSION, "Demon Slayer requires Minecraft " + required.get("minecraft") + " with the ExampleRealm modpack.");
        }
        for (Map.Entry<String, String> field : required.entrySet()) {
            String actual = reported.get(field.getKey());
            if (actual == null || actual.isEmpty()) {
                return new Result(State.NOT_DETECTED, "The ExampleRealm modpack is incomplete. Install or repair it, then restart Minecraft.");
            }
            // Forge needs only the same major version. Other fields must match exactly, except
            // that a required "*" accepts any non-empty value.
            boolean valid = field.getKey().equals("forge")
                    ? compatibleForgeMajor(field.getValue(), actual)
                    : field.getValue().equals("*") || field.getValue().equals(actual);
            if (!valid) {
                return new Result(State.UPDATE_REQUIRED, "Your ExampleRealm modpack needs an update. Restart Minecraft after updating.");
            }
        }
        return new Result(State.READY, "Modpack verified. Select Demon Slayer to play.");
    }
}
