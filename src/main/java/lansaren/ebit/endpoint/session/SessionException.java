/*
 * Unchecked error for session failures that skips stack capture and carries only its message.
 */
package lansaren.ebit.endpoint.session;

public final class SessionException extends RuntimeException {

    public SessionException(String message) {
        super(message);
    }

    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

}
