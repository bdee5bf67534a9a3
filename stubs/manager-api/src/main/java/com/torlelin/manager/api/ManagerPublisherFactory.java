// Stand-in for the maker's manager API: creates a publisher and gives its test run an id.
package com.torlelin.manager.api;

import java.util.UUID;

public final class ManagerPublisherFactory {

    private ManagerPublisherFactory() {
    }

    /**
     * A test run without an id gets a new one. A null session gives a publisher that cannot publish.
     */
    public static ManagerPublisher create(TestSession testSession) {
        if (testSession != null && testSession.getManagerTestId() == null) {
            testSession.setManagerTestId(UUID.randomUUID().toString());
        }
        return new ManagerPublisher(testSession);
    }
}
