/*
 * Holds one stored secret entry: descriptive text fields, the secret and token strings, an
 * optional byte payload, a timestamp, a version and a list of file attachments described by the
 * nested Attachment class. Both classes use chained setters that return the same instance. Each
 * getter returns the stored reference itself, so a list or array obtained from a getter is the
 * same object held inside.
 */
package database;

import java.util.List;

public class StoredSecret {
    private String label    = null;
    private String category = null;
    private String owner    = null;
    /**
     * secret and token are held exactly as given and have separate setters, so either may be set
     * without the other.
     */
    private String secret   = null;
    private String token   = null;
    private String folder   = null;
    private byte[] payload  = null;
    private String modifiedBy = null;
    private String title = null;
    private String subtitle = null;
    private String uri = null;
    private String notes   = null;

    /**
     * attachments has no initializer, so it is null until setAttachments is called, and code that
     * iterates getAttachments must allow for that.
     */
    private List<Attachment> attachments;
    /**
     * timestamp is a long and version an int; both start at 0 and the class never changes them by
     * itself, so every update must set them explicitly.
     */
    private long timestamp;
    private int version;

    /**
     * Describes a single attached file: path, name, MIME type, checksum, size and optionally its
     * content bytes. It is static, so it can be built without an enclosing StoredSecret.
     */
    public static class Attachment {
        private String path = null;
        /**
         * size is set separately from data, so nothing here keeps it equal to data.length or to
         * the file at path.
         */
        private long size;
        private String name = null;
        private String mimeType = null;
        private String checksum = null;
        private byte[] data = null;

        /**
         * Returns the stored array itself, so changing its bytes changes this attachment as well.
         */
        public byte[] getData() {
            return data;
        }

        public String getMimeType() {
            return mimeType;
        }

        public Attachment setChecksum(String checksum) {
            this.checksum = checksum;
            return this;
        }

        public Attachment setName(String name) {
            this.name = name;
            return this;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getName() {
            return name;
        }

        public Attachment setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Attachment setPath(String path) {
            this.path = path;
            return this;
        }

        public long getSize() {
            return size;
        }

        public String getPath() {
            return path;
        }

        public Attachment setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Attachment setSize(long size) {
            this.size = size;
            return this;
        }
    }

    public StoredSecret setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public int getVersion() {
        return version;
    }

    public String getNotes() {
        return notes;
    }

    public StoredSecret setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getUri() {
        return uri;
    }

    public StoredSecret setTitle(String title) {
        this.title = title;
        return this;
    }

    public StoredSecret setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public StoredSecret setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCategory() {
        return category;
    }

    public StoredSecret setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public StoredSecret setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public StoredSecret setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public StoredSecret setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public String getFolder() {
        return folder;
    }

    public StoredSecret setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public StoredSecret setToken(String token) {
        this.token = token;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }

    public StoredSecret setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public StoredSecret setVersion(int version) {
        this.version = version;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public StoredSecret setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * The list is stored by reference; items the caller later adds through its own reference also
     * show up in getAttachments.
     */
    public StoredSecret setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
        return this;
    }
}
