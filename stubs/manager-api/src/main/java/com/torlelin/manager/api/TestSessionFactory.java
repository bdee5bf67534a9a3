// Stand-in for the maker's manager API: creates the session of a test run.
package com.torlelin.manager.api;

public final class TestSessionFactory {

    private TestSessionFactory() {
    }

    public static TestSession create(String testName) {
        return new TestSession(testName);
    }
}
