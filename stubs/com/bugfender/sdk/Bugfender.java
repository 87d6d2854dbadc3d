// Stand-in for Bugfender's SDK (com.bugfender.sdk.Bugfender), a remote log service that Maven
// Central does not serve: it prints each line with its level and tag to standard output instead
// of sending it.
package com.bugfender.sdk;

public final class Bugfender {
    private Bugfender() {}

    public static void d(String tag, String text) {
        print("D", tag, text);
    }

    public static void w(String tag, String text) {
        print("W", tag, text);
    }

    public static void e(String tag, String text) {
        print("E", tag, text);
    }

    private static void print(String level, String tag, String text) {
        System.out.println("Bugfender " + level + "/" + tag + ": " + text);
    }
}
