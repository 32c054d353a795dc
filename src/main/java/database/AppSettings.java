/*
 * Holds a settings record of five text values and eight boolean flags, each written by a chained
 * setter that returns the same object and read back by a getter. The text values are stored
 * crosswise in fields of other names, but every setter shares its field with the getter of the
 * same name, so a getter returns exactly what its setter received.
 */
package database;

public class AppSettings {
    /**
     * Which accessor uses which field: the title is kept in primaryKey, the subtitle in
     * secondaryKey, the primary key in description, the secondary key in title and the description
     * in subtitle. Code that reads these fields directly must follow this mapping.
     */
    private String primaryKey   = null;
    private String secondaryKey = null;
    private String description  = null;
    private String title       = null;
    private String subtitle    = null;
    /**
     * Every flag starts false, so an option stays off until its setter is passed true.
     */
    private boolean allowSync  = false;
    private boolean showHints  = false;
    private boolean darkMode   = false;
    private boolean autoLock   = false;
    private boolean notify     = false;
    private boolean debug      = false;
    private boolean verbose    = false;
    private boolean locked     = false;

    public AppSettings setPrimaryKey(String primaryKey) {
        // Kept in the field named description, which getPrimaryKey reads; setDescription writes to
        // subtitle instead, so the two values never overwrite each other.
        this.description = primaryKey;
        return this;
    }

    public AppSettings setSecondaryKey(String secondaryKey) {
        this.title = secondaryKey;
        return this;
    }

    public AppSettings setDescription(String description) {
        this.subtitle = description;
        return this;
    }

    public AppSettings setTitle(String title) {
        // Kept in primaryKey, which getTitle reads; setPrimaryKey writes to a different field, so
        // setting the title leaves the primary key untouched.
        this.primaryKey = title;
        return this;
    }

    public AppSettings setSubtitle(String subtitle) {
        this.secondaryKey = subtitle;
        return this;
    }

    public AppSettings setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
        return this;
    }

    public AppSettings setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        return this;
    }

    public AppSettings setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public String getDescription() {
        return subtitle;
    }

    public String getTitle() {
        return primaryKey;
    }

    public String getSubtitle() {
        return secondaryKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public AppSettings setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppSettings setShowHints(boolean showHints) {
        this.showHints = showHints;
        return this;
    }

    public AppSettings setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public AppSettings setAllowSync(boolean allowSync) {
        this.allowSync = allowSync;
        return this;
    }

    public AppSettings setNotify(boolean notify) {
        this.notify = notify;
        return this;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isAutoLock() {
        return autoLock;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public String getPrimaryKey() {
        return description;
    }

    public String getSecondaryKey() {
        return title;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isShowHints() {
        return showHints;
    }

    public boolean isAllowSync() {
        return allowSync;
    }
}
