/*
 * Holds one protocol request header and converts it to and from JSON. One constructor builds
 * outgoing requests, with subclasses filling fields through the package setters. The other reads a
 * received JSON header, defaulting optional keys. toString gives the JSON form, either the
 * received object as is or one built from the fields. openContent supplies the content that
 * follows the header, which is none by default.
 */
package com.obvezo.protocol;

import java.io.FileNotFoundException;

import org.jboss.netty.handler.stream.ChunkedInput;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    /**
     * The header as received. It is null for requests built locally, which makes toString build a
     * fresh object.
     */
    private JSONObject json;
    private String system;
    private String command;
    private String encryptionType;
    private String compressionType;
    private String filename;
    /**
     * Number of content bytes after the header; zero means the header alone completes the request.
     */
    private long contentSize;
    /**
     * Seconds, as getTimestampMillis reads them. A received header without a timestamp leaves NaN,
     * and because (long) NaN is 0, getTimestampMillis then gives 978307200000.
     */
    private double timestamp;
    private String relativePath;
    private String clipboardType;

    private JSONObject getJson() {
        return json;
    }

    private String getSystem() {
        return system;
    }

    private double getTimestamp() {
        return timestamp;
    }

    private void setJson(JSONObject json) {
        this.json = json;
    }

    private void setSystem(String system) {
        this.system = system;
    }

    private void setCommand(String command) {
        this.command = command;
    }

    private void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    private void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }

    public String getClipboardType() {
        return clipboardType;
    }

    public String getCommand() {
        return command;
    }

    public String getCompressionType() {
        return compressionType;
    }

    /**
     * Base requests have no content; subclasses that carry content override this.
     */
    public ChunkedInput openContent() throws FileNotFoundException {
        return null;
    }

    public long getContentSize() {
        return contentSize;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getFilename() {
        return filename;
    }

    public String getRelativePath() {
        return relativePath;
    }

    // The timestamp is in seconds since 2001-01-01 UTC
    public long getTimestampMillis() {
        // Fractions are dropped before the offset is added, e.g. 1000.7 gives (1000 + 978307200) *
        // 1000 = 978308200000.
        return ((long) getTimestamp() + 978307200L) * 1000;
    }

    void setClipboardType(String clipboardType) {
        this.clipboardType = clipboardType;
    }

    void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    void setFilename(String filename) {
        this.filename = filename;
    }

    void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        JSONObject json = getJson();

        // A received header is echoed exactly, keeping any keys this class does not read.
        if (json != null) {
            return json.toString();
        } else {
            try {
                // A null field, such as the filename of a directory request, is left out, because
                // org.json's put removes the key for a null value.
                json = new JSONObject();
                json.put("system", getSystem());
                json.put("command", getCommand());
                json.put("encryptionType", getEncryptionType());
                json.put("compressionType", getCompressionType());
                json.put("contentSize", getContentSize());
                json.put("filename", getFilename());
                json.put("timestamp", getTimestamp());
                json.put("relativePath", getRelativePath());
                json.put("clipboardType", getClipboardType());
                return json.toString();
            } catch (JSONException e) {
                // This is reached only on a JSON error, such as a non-finite timestamp, which
                // org.json refuses.
                return "[Request]";
            }
        }
    }

    /**
     * Outgoing defaults are no encryption, no compression and no content until a subclass sets the
     * size.
     */
    Request(String command) {
        setCommand(command);
        setEncryptionType("none");
        setCompressionType("none");
        setSystem("Android");
        setContentSize(0);
    }

    /**
     * system and command are required and throw JSONException when absent. The other keys fall
     * back to none, 0, an empty path and text.
     */
    Request(JSONObject json) throws JSONException {
        setJson(json);
        setSystem(json.getString("system"));
        setCommand(json.getString("command"));
        setEncryptionType(json.optString("encryptionType", "none"));
        setCompressionType(json.optString("compressionType", "none"));
        setContentSize(json.optLong("contentSize", 0));
        setFilename(json.optString("filename"));
        setTimestamp(json.optDouble("timestamp"));
        setRelativePath(json.optString("relativePath", ""));
        setClipboardType(json.optString("clipboardType", "text"));
    }
}
