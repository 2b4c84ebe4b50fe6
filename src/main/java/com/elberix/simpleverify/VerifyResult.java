/*
 * Holds the outcome of one verification, built either locally by rejected for bad input or by
 * fromJson from the parsed reply. fromJson reads every field by type check, falling back to false,
 * 0, an empty string or an empty code list when a value is absent or of the wrong type. A
 * malformed but parsable reply therefore yields an unsuccessful result rather than an exception.
 */
package com.elberix.simpleverify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class VerifyResult {

    public final boolean success;
    public final int score;
    public final String hostname;
    public final String challengeTs;
    public final List<String> errorCodes;
    /** The response's debug flag. */
    public final boolean debug;

    private VerifyResult(boolean success, int score, String hostname, String challengeTs,
                         List<String> errorCodes, boolean debug) {
        this.success = success;
        this.score = score;
        this.hostname = hostname;
        this.challengeTs = challengeTs;
        // Both factories pass a fresh ArrayList, so this read-only view has no other holder.
        this.errorCodes = Collections.unmodifiableList(errorCodes);
        this.debug = debug;
    }

    /** Resolved locally (bad input) without calling the API. */
    static VerifyResult rejected(String code) {
        List<String> codes = new ArrayList<>();
        codes.add(code);
        // Empty strings rather than null keep hostname and challengeTs non-null in every result.
        return new VerifyResult(false, 0, "", "", codes, false);
    }

    static VerifyResult fromJson(Map<String, Object> o) {
        List<String> codes = new ArrayList<>();
        for (Object c : SimpleVerify.asList(o.get("error-codes"))) {
            // Non-string entries become text, such as 5 as "5" and null as "null".
            codes.add(String.valueOf(c));
        }
        Object score = o.get("score");
        return new VerifyResult(
                Boolean.TRUE.equals(o.get("success")),
                score instanceof Number ? ((Number) score).intValue() : 0,
                o.get("hostname") instanceof String ? (String) o.get("hostname") : "",
                o.get("challenge_ts") instanceof String ? (String) o.get("challenge_ts") : "",
                codes,
                Boolean.TRUE.equals(o.get("debug")));
    }

    @Override
    public String toString() {
        return "VerifyResult{success=" + success + ", score=" + score
                + ", hostname='" + hostname + "', challengeTs='" + challengeTs
                + "', errorCodes=" + errorCodes + ", debug=" + debug + "}";
    }
}
