// Stand-in for the maker's manager API: what a test run is known by in the manager.
package com.torlelin.manager.api;

public class TestSession {

    final String testName;
    String url;
    String username;
    String password;
    String project;
    String accessKey;
    private String managerTestId;

    TestSession(String testName) {
        this.testName = testName;
    }

    public TestSession setUrl(String url) {
        this.url = url;
        return this;
    }

    public TestSession setUsername(String username) {
        this.username = username;
        return this;
    }

    public TestSession setPassword(String password) {
        this.password = password;
        return this;
    }

    public TestSession setProject(String project) {
        this.project = project;
        return this;
    }

    public TestSession setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public void setManagerTestId(String managerTestId) {
        this.managerTestId = managerTestId;
    }

    public String getManagerTestId() {
        return managerTestId;
    }
}
