/*
 * Carries the outcome of a call as a mutable code plus an optional message, data and extra, behind
 * many alias accessors. Success is code 0 alone. Each typed getter checks the runtime type of data
 * and returns null on a mismatch rather than throwing, so callers must null-check. extra, when
 * set, takes priority over data in getPayload and is also the source of the page text.
 */
package app.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a server call or download. Code 0 is success, -1 not run yet, -2 exception or parse
 * failure, -3 offline, -4 success without data, -10 a page failed (message = page number), > 0 the
 * server's or HTTP status. data is what the call returned (body text, bytes, JSON, item or url).
 */
public class ApiResult {
    /**
     * Public and mutable; isOk reads it on every call, so changing code afterwards changes the
     * verdict.
     */
    public int code;
    public String message;
    public Object data;
    /**
     * No constructor sets it; callers assign it directly, and getPayload and page read it.
     */
    public Object extra;

    public ApiResult(int code) {
        this(code, null, null);
    }

    public ApiResult(int code, String message) {
        this(code, message, null);
    }

    public ApiResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * fromCode, create and success all build the same result with only a code, so success(5) still
     * gives a result that is not ok.
     */
    public static ApiResult fromCode(int code) {
        return new ApiResult(code);
    }

    public static ApiResult create(int code) {
        return fromCode(code);
    }

    public static ApiResult success(int code) {
        return fromCode(code);
    }

    public static ApiResult error(int code, String message) {
        return new ApiResult(code, message);
    }

    /**
     * Only exactly 0 is success, so -4 (success without data) and a positive status such as 200
     * count as errors here.
     */
    public boolean isOk() {
        return code == 0;
    }

    public boolean isSuccess() {
        return isOk();
    }

    public boolean isSilent() {
        return isOk();
    }

    public boolean isError() {
        return !isOk();
    }

    /** The message to show. */
    public String getText() {
        return message;
    }

    /** The response body text. */
    public String text() {
        return body();
    }

    public String getBody() {
        return body();
    }

    /**
     * Null whenever data is not a String, e.g. a byte[] download or a JSONArray gives null here.
     */
    public String body() {
        return data instanceof String ? (String) data : null;
    }

    public JSONArray getArray() {
        return json();
    }

    public JSONArray json() {
        return data instanceof JSONArray ? (JSONArray) data : null;
    }

    public JSONObject getRoot() {
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    public byte[] bytes() {
        return data instanceof byte[] ? (byte[]) data : null;
    }

    /**
     * Prefers extra whenever it is set, even when data is set too.
     */
    public Object getPayload() {
        return extra != null ? extra : data;
    }

    /** The page number text of a -10 failure. */
    public String page() {
        // Uses toString, so an Integer extra of 3 gives "3".
        return extra == null ? null : extra.toString();
    }
}
