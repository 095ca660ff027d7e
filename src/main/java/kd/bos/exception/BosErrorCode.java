/*
 * Error codes for dispatch failures. actionNotFound's pattern is just "%s", so the whole message
 * is the single argument.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode actionNotFound = new ErrorCode("bos.actionNotFound", "%s");
    public static final ErrorCode actionMethodNotFound = new ErrorCode("bos.actionMethodNotFound", "action method not found: %s");
}
