/*
 * Defines a cancellation exception whose message is always the fixed text "JobCanceled".
 */
package tech.solnovia.sdk;

import java.util.concurrent.CancellationException;

public final class JobCanceled extends CancellationException {
    public JobCanceled() {
        super("JobCanceled");
    }
}
