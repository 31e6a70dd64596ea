// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's unchecked exception; message = the error code's message formatted with the arguments,
// a trailing Throwable argument becomes the cause.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause != null ? cause : trailingThrowable(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable trailingThrowable(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null) {
            return message;
        }
        Object[] values = trailingThrowable(args) != null ? Arrays.copyOf(args, args.length - 1) : args;
        if (values.length == 0) {
            return message;
        }
        try {
            return String.format(message, values);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
