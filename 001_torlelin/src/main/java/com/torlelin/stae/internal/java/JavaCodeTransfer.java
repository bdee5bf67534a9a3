/*
 * Carries a Java snippet, plus the imports it seems to need, through SWT drag and drop as JSON
 * under one registered format name. createData strips line comments and string literals and scans
 * the rest for capitalized names followed by a dot or by a constructor call. It keeps those names
 * whose simple name ends an entry of the fixed IMPORTS list. javaToNative serializes the Data with
 * Gson to UTF-8 bytes, and nativeToJava rebuilds it, returning null for bytes that are not valid
 * JSON.
 */
package com.torlelin.stae.internal.java;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class JavaCodeTransfer extends ByteArrayTransfer {
    public static class Data {
        public final String source;
        public final List<String> imports;

        Data(String source, List<String> imports) {
            this.source = source;
            this.imports = imports;
        }

        /**
         * Gson fills the final fields reflectively, so imports is null when the JSON lacks that
         * key; hasImports allows for this.
         */
        static Data deserialize(byte[] buffer) {
            Gson gson = new Gson();
            return gson.fromJson(new String(buffer, StandardCharsets.UTF_8), Data.class);
        }

        byte[] serialize() {
            return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
        }

        boolean hasImports() {
            return imports != null && !imports.isEmpty();
        }
    }

    private static final String[] IMPORTS = {
            "org.openqa.selenium.By",
            "org.openqa.selenium.support.ui.WebDriverWait",
            "org.openqa.selenium.support.ui.ExpectedConditions",
            "io.appium.java_client.remote.MobileBrowserType",
            "io.appium.java_client.remote.MobileCapabilityType",
            "io.appium.java_client.remote.AndroidMobileCapabilityType",
            "io.appium.java_client.remote.IOSMobileCapabilityType"
    };

    private static final String CLASS_NAME_REGEX = "([A-Z][a-zA-Z\\\\d_$]+)";
    private static final String MIME_TYPE = "experitest.java";

    /**
     * Matches on a dot plus the whole simple name, so By finds only an entry ending in .By, not
     * one that merely ends in By.
     */
    private static String findImport(String className) {
        for (String importName : IMPORTS)
            if (importName.endsWith("." + className))
                return importName;
        return null;
    }

    public static Data createData(String source) {
        String originalSource = source;

        // Comments and literals are removed only for scanning, so names inside them add no
        // imports; the untouched originalSource is what gets inserted.
        source = Pattern.compile("//.+$", Pattern.MULTILINE).matcher(source).replaceAll("");
        source = Pattern.compile("\"(\\\\.|[^\"\\\\\n])*\"").matcher(source).replaceAll("");

        List<String> imports = new ArrayList<>();
        // Example: for findElement(By.id("q")) the literal is stripped, By.i matches this pattern,
        // and findImport maps By to its IMPORTS entry. The next pattern catches forms like new
        // Foo(.
        collectMatches(source, Pattern.compile("\\b" + CLASS_NAME_REGEX + "\\.\\w"), imports);
        collectMatches(source, Pattern.compile("new " + CLASS_NAME_REGEX + "\\("), imports);
        // Sorting makes the import list alphabetical, independent of where the names occur in the
        // snippet.
        if (imports.size() > 1)
            imports.sort(Comparator.naturalOrder());
        return new Data(originalSource, imports);
    }

    private static void collectMatches(String source, Pattern pattern, List<String> imports) {
        for (Matcher matcher = pattern.matcher(source); matcher.find();) {
            String className = findImport(matcher.group(1));
            // Unknown names and repeats are dropped, so each import appears at most once.
            if (className != null && !imports.contains(className))
                imports.add(className);
        }
    }

    private static final int MIME_TYPE_ID = registerType(MIME_TYPE);
    private static final JavaCodeTransfer instance = new JavaCodeTransfer();

    public static JavaCodeTransfer getInstance() {
        return instance;
    }

    @Override
    public void javaToNative(Object object, TransferData transferData) {
        if (object instanceof Data)
            super.javaToNative(((Data)object).serialize(), transferData);
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] buffer = (byte[])super.nativeToJava(transferData);
        if (buffer != null) {
            try {
                return Data.deserialize(buffer);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] {MIME_TYPE};
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] {MIME_TYPE_ID};
    }

    @Override
    protected boolean validate(Object object) {
        return object instanceof Data;
    }
}
