/*
 * Holds three compile-time string constants whose text describes starting, being ready for and
 * finishing a check.
 */
package tech.solnovia.sdk;

public final class OldCheckerKt {
    public static final String startCheckingInfo = "Start checking...";
    public static final String initialProgress = "Ready to initiate verification";
    public static final String doneProgress = "Check done";
}
