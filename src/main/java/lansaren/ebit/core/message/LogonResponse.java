package lansaren.ebit.core.message;

public final class LogonResponse {

    /**
     * Sent as its ordinal, so new codes go at the end.
     */
    public enum Code {
        OK,
        APPLICATION_ID_MISMATCH,
        APPLICATION_VERSION_MISMATCH
    }

    private Code code;

    public Code getCode() {
        return code;
    }

    public void setCode(Code code) {
        this.code = code;
    }

}
