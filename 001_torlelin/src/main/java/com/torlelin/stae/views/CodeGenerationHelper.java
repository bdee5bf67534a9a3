/*
 * Builds text for generated code that reaches repository objects by their qualified name through
 * in.Repo calls.
 */
package com.torlelin.stae.views;

import com.torlelin.cloud.v2.repo.Obj;

public class CodeGenerationHelper {
    public static final String repoStartText = "in.Repo.obj(\"";
    /**
     * The caller appends the name, the closing quote and parenthesis, and one more parenthesis for
     * findElement.
     */
    public static final String startDriverRepo = "driver.findElement(" + repoStartText;
    public static final String startPageRepo = "in.Repo.verifyPage(driver, \"";
    public static final String repoStartElement = "in.Repo.element(\"";
    public static final String repoStartZone = "in.Repo.zone(\"";

    /**
     * Returns the repository access text for the qualified name of an object.
     *
     * @return the text for repository access.
     */
    public static String getRepoObj(Obj obj) {
        // For an object named "a.b", this returns in.Repo.obj("a.b").
        return repoStartText + obj.getQualifiedName() + "\")";
    }

    public static String getRepoZoneElement(Obj obj) {
        // Produces two comma-separated arguments for the same name, for example
        // in.Repo.zone("a.b"), in.Repo.element("a.b").
        return repoStartZone + obj.getQualifiedName() + "\"), " + repoStartElement + obj.getQualifiedName() + "\")";
    }
}
