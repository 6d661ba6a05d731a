package lansaren.ebit.core.message;

/**
 * Has no fields; the frame type alone carries it.
 */
public final class Logout {
}
