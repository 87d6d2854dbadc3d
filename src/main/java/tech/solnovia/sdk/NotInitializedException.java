package tech.solnovia.sdk;

public final class NotInitializedException extends BaseException {
    public NotInitializedException() {
        // Message is fixed; the second constructor argument is always null here.
        super("You must call init() before first check", null);
    }
}
