/*
 * The three HTTP statuses used in responses; getValue gives the number, so TOO_MANY_REQUESTS gives
 * 429.
 */
package kd.bos.mservice.common;

public enum HttpStatusCode {
    NOT_FOUND(404),
    TOO_MANY_REQUESTS(429),
    INTERNAL_SERVER_ERROR(500);

    private final int value;

    HttpStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
