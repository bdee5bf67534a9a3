/*
 * SWT transfer type that moves a TransferObj through the clipboard or drag and drop as UTF-8 JSON
 * written and read by Gson. A single shared instance is used, and the format name is registered
 * once with the platform when the class loads.
 */
package com.torlelin.stae.views;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class PropertiesTransfer extends ByteArrayTransfer {
    // Unique identifier for the data format
    private static final String MIME_TYPE = "experitest.properties";
    private static final int MIME_TYPE_ID = registerType(MIME_TYPE);
    private static final PropertiesTransfer instance = new PropertiesTransfer();

    public static PropertiesTransfer getInstance() {
        return instance;
    }

    static byte[] toByteArray(TransferObj object) {
        return new Gson().toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    static TransferObj fromByteArray(byte[] buffer) {
        String json = new String(buffer, StandardCharsets.UTF_8);
        Gson gson = new Gson();
        return gson.fromJson(json, TransferObj.class);
    }

    @Override
    public void javaToNative(Object object, TransferData transferData) {
        // Anything other than a TransferObj is ignored, so nothing is written for it and no error
        // is raised.
        if (!checkTransferObj(object)) {
            return;
        }

        super.javaToNative(toByteArray((TransferObj) object), transferData);
    }

    @Override
    public Object nativeToJava(TransferData transferData) {
        // A null buffer means the platform held no data in this format.
        byte[] buffer = (byte[]) super.nativeToJava(transferData);

        if (buffer == null) {
            return null;
        }

        // Malformed JSON yields null, so callers must check the result for null in both the empty
        // and the unreadable case.
        try {
            return fromByteArray(buffer);
        } catch (JsonSyntaxException e) {
            // when clipboard has different data
            return null;
        }
    }

    @Override
    protected String[] getTypeNames() {
        return new String[]{MIME_TYPE};
    }

    @Override
    protected int[] getTypeIds() {
        return new int[]{MIME_TYPE_ID};
    }

    private static boolean checkTransferObj(Object object) {
        return object instanceof TransferObj;
    }

    @Override
    protected boolean validate(Object object) {
        return checkTransferObj(object);
    }
}
