/*
 * Immutable, parcelable record of one metadata feature: its identity, title, building and floor,
 * position, beacon values, floor lists, geometry and raw JSON. Instances come from Builder, whose
 * private constructor path copies every field across. Its defaults are empty strings, null lists
 * and arrays, -1 for major and minor, and zero for the other numbers. Getters return empty
 * containers in place of null lists and arrays, and parse the stored JSON strings on each call.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, with a
 * presence flag and a length before each of the two arrays, so any new field must be added at the
 * same spot in both.
 */
package com.fenrelio.sdk.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelio.sdk.utils.internal.Monitor;
import com.fenrelio.sdk.utils.internal.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable metadata feature. Instances are created with {@link Builder}:
 * <pre>
 *     MetaFeature metaFeature = new MetaFeature.Builder().id("abc-123").build();
 * </pre>
 */
public final class MetaFeature implements Parcelable {

    private final String id;
    private final String title;
    private final String buildingRef;
    private final int floor;
    private final double latitude;
    private final double longitude;
    private final String iconUrl;
    private final String subType;
    private final ArrayList<String> tags;
    private final ArrayList<String> keywords;
    /**
     * Held as 1 or 0 so it can be parcelled with writeInt; hasArea() compares it with sTrue.
     */
    private final int hasArea;
    private final String localRef;
    private final String assetTrackingId;
    private final int rssi1m;
    private final int major;
    private final int minor;
    /**
     * Both floor arrays may be null. The getters return empty arrays in that case, and the parcel
     * form marks them with a presence flag.
     */
    private final int[] floorIndexList;
    private final String[] floorNameList;
    private final String optional;
    private final double naturalOrientation;
    private final String cssClass;
    /**
     * Raw geometry text, parsed again on every getGeometryJson call.
     */
    private final String geometryJson;
    private final String description;
    /**
     * Nested features, parcelled as a list of Parcelables.
     */
    private final ArrayList<MetaFeature>
            floors;
    /**
     * Raw JSON that getJson parses only for features whose subtype is liveRoom.
     */
    private final String json;

    private final static int sTrue = 1;
    private final static int sFalse = 0;

    public String getAssetTrackingId() {
        return assetTrackingId;
    }

    public String getBuildingRef() {
        return buildingRef;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getDescription() {
        return description;
    }

    public int getFloorIndex() {
        return floor;
    }

    public int[] getFloorIndexList() {
        // When the list is set, the stored array itself is returned, so changes to it reach this
        // feature.
        return floorIndexList == null ? new int[0] : floorIndexList;
    }

    public Map<Integer, String> getFloorIndexMap() {
        // Both inputs come from the null-safe getters, so a feature without floor lists passes two
        // empty lists.
        return Utils.combineListsIntoOrderedMap(
                Utils.toArrayList(this.getFloorIndexList(), Integer.class),
                Arrays.asList(this.getFloorNameList()));
    }

    public String[] getFloorNameList() {
        return floorNameList == null ? new String[0] : floorNameList;
    }

    public ArrayList<MetaFeature> getFloors() {
        return floors == null ? new ArrayList<>() : floors;
    }

    public JSONObject getGeometryJson() {
        // An empty string skips parsing. Malformed text is logged through Monitor.e, and in both
        // cases an empty JSONObject is returned.
        if (!this.geometryJson.isEmpty()) {
            try {
                return new JSONObject(this.geometryJson);
            } catch (JSONException ex) {
                Monitor.e(ex);
            }
        }
        return new JSONObject();
    }

    public String getGeometryJsonString() {
        return this.geometryJson;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return this.id;
    }

    public JSONObject getJson() {
        // The stored text is parsed only when it is non-empty and the subtype is liveRoom. In
        // every other case, even a liveRoom feature whose json is "", the JSON comes from
        // MetaServices using id, localRef and subType. A parse failure falls through to an empty
        // object.
        if (!this.json.isEmpty() && this.subType.equals(GeoJsonKeywords.liveRoom)) {
            try {
                return new JSONObject(this.json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return MetaServices.getJson(this.id, this.localRef, this.subType);
        }
        return new JSONObject();
    }

    public String getJsonString() {
        // Goes through getJson, so each call may look the JSON up through MetaServices again.
        return getJson().toString();
    }

    public ArrayList<String> getKeywords() {
        // A missing list gives a fresh empty list on each call, and changes to it are not kept. A
        // set list is returned as the stored object.
        return this.keywords != null ? this.keywords : new ArrayList<>();
    }

    public double getLatitude() {
        return this.latitude;
    }

    public String getLocalRef() {
        return this.localRef;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getNaturalOrientation() {
        return this.naturalOrientation;
    }

    public String getOptional() {
        return this.optional;
    }

    public int getRssi1m() {
        return rssi1m;
    }

    public String getSubType() {
        return subType;
    }

    public ArrayList<String> getTags() {
        return this.tags != null ? this.tags : new ArrayList<>();
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasArea() {
        return hasArea == sTrue;
    }

    @Override
    public String toString() {
        // Only a subset of fields is printed; ids of beacons, floor lists, geometry and JSON are
        // left out.
        return Utils.toString(this,
                "title=" + title, "buildingRef=" + buildingRef, "localRef=" + localRef,
                "subType=" + subType, "floorIndex=" + floor,
                "lat=" + latitude, "lon=" + longitude, 
                "tags=" + tags);
    }

    /**
     * Creates an instance from the values of a {@link Builder}.
     */
    private MetaFeature(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.buildingRef = builder.buildingRef;
        this.floor = builder.floor;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.iconUrl = builder.iconUrl;
        this.subType = builder.subType;
        this.tags = builder.tags;
        this.keywords = builder.keywords;
        // The builder's boolean becomes the 1/0 form used for parcelling.
        this.hasArea = builder.hasArea? sTrue : sFalse;
        this.localRef = builder.localRef;
        this.assetTrackingId = builder.assetTrackingId;
        this.rssi1m = builder.rssi1m;
        this.major = builder.major;
        this.minor = builder.minor;
        this.floorIndexList = builder.floorIndexList;
        this.floorNameList = builder.floorNameList;
        this.optional = builder.optional;
        this.naturalOrientation = builder.naturalOrientation;
        this.cssClass = builder.cssClass;
        this.geometryJson = builder.geometryJson;
        this.description = builder.description;
        // Lists and arrays are shared with the builder, not copied, so later changes to a list
        // passed to the builder show up in this feature.
        this.floors = builder.floors;
        this.json = builder.json;
    }

    public static class Builder {
        /**
         * With these defaults, string getters return "" unless a setter was given null.
         */
        private final static String sEmpty = "";
        private String id = sEmpty;
        private String title = sEmpty;
        private String buildingRef = sEmpty;
        private int floor;
        private double latitude;
        private double longitude;
        private String iconUrl = sEmpty;
        private String subType = sEmpty;
        private ArrayList<String> tags = null;
        private ArrayList<String> keywords = null;
        private boolean hasArea = false;
        private String localRef = sEmpty;
        private String assetTrackingId = sEmpty;
        private int rssi1m = 0;
        /**
         * -1 stands for a major or minor value that was never set; zero would be a real value.
         */
        private int major = -1;
        private int minor = -1;
        private int[] floorIndexList = null;
        private String[] floorNameList = null;
        private String optional = sEmpty;
        private double naturalOrientation = 0;
        private String cssClass = sEmpty;
        private String geometryJson = sEmpty;
        private String description = sEmpty;
        private ArrayList<MetaFeature> floors = null;
        private String json = sEmpty;
        private String parentRef = sEmpty;

        /*
         * Reference to the building of this feature.
         */
        public Builder building(String id) {
            // Named building, but it fills buildingRef.
            this.buildingRef = id;
            return this;
        }

        public Builder assetTrackingId(String id) {
            this.assetTrackingId = id;
            return this;
        }

        public MetaFeature build() {
            return new MetaFeature(this);
        }

        public Builder cssClass(String cssClass) {
            this.cssClass = cssClass;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder floor(int floorIndex) {
            this.floor = floorIndex;
            return this;
        }

        public Builder floorIndexList(int[] floorIndexList) {
            this.floorIndexList = floorIndexList;
            return this;
        }

        public Builder floorNameList(String[] floorNameList) {
            this.floorNameList = floorNameList;
            return this;
        }

        public Builder floors(ArrayList<MetaFeature> floors) {
            this.floors = floors;
            return this;
        }

        public Builder geometryJson(String geometryJson) {
            this.geometryJson = geometryJson;
            return this;
        }

        public Builder hasArea(boolean hasArea) {
            this.hasArea = hasArea;
            return this;
        }

        /*
         * Icon URL as a string.
         */
        public Builder icon(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        /*
         * Unique reference of the element.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder json(String json) {
            this.json = json;
            return this;
        }

        public Builder keywords(ArrayList<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder localRef(String localRef) {
            this.localRef = localRef;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        // iBeacon major
        public Builder major(int major) {
            this.major = major;
            return this;
        }

        // iBeacon minor
        public Builder minor(int minor) {
            this.minor = minor;
            return this;
        }

        public Builder naturalOrientation(double naturalOrientation) {
            this.naturalOrientation = naturalOrientation;
            return this;
        }

        public Builder optional(String optional) {
            this.optional = optional;
            return this;
        }

        public Builder parentRef(String parentRef) {
            this.parentRef = parentRef;
            return this;
        }

        // iBeacon strength information
        public Builder rssi1m(int rssi1m) {
            this.rssi1m = rssi1m;
            return this;
        }

        /**
         * Spelled subtype here but stored as subType, which getJson compares with liveRoom.
         */
        public Builder subtype(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder tags(ArrayList<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Constructor for object de-serialization.
     * @param source Parcel
     */
    public MetaFeature(Parcel source) {
        // Each read must match writeToParcel in order and type; a single mismatch shifts every
        // later field.
        this.id = source.readString();
        this.title = source.readString();
        this.buildingRef = source.readString();
        this.floor = source.readInt();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.iconUrl = source.readString();
        this.subType = source.readString();
        // String elements need no class loader, so null is passed here. The floors list below
        // passes MetaFeature's loader so that nested features can be recreated.
        this.tags = source.readArrayList(null);
        this.keywords = source.readArrayList(null);
        // The raw 1/0 value is read back directly into the int field.
        this.hasArea = source.readInt();
        this.localRef = source.readString();
        this.assetTrackingId = source.readString();
        this.rssi1m = source.readInt();
        this.major = source.readInt();
        this.minor = source.readInt();
        // A 1 flag means a length and then the array follow. The length is read first because
        // readIntArray needs an array of exactly the written size. For example, [-1, 0, 1] is
        // written as 1, 3 and then the array.
        boolean hasIntArray = source.readInt() == 1;
        if (hasIntArray) {
            int size = source.readInt();
            int[] unparcelledInts = new int[size];
            source.readIntArray(unparcelledInts);
            this.floorIndexList = unparcelledInts;
        } else {
            this.floorIndexList = null;
        }
        boolean hasStringArray = source.readInt() == 1;
        if (hasStringArray) {
            int size = source.readInt();
            String[] unparcelledStrings = new String[size];
            source.readStringArray(unparcelledStrings);
            this.floorNameList = unparcelledStrings;
        } else {
            this.floorNameList = null;
        }
        this.optional = source.readString();
        this.naturalOrientation = source.readDouble();
        this.cssClass = source.readString();
        this.geometryJson = source.readString();
        this.description = source.readString();
        // A null list written with writeList comes back as null here, and getFloors then returns
        // an empty list.
        this.floors = source.readArrayList(MetaFeature.class.getClassLoader());
        this.json = source.readString();
    }

    /**
     * Android recreates instances through this public static field, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator CREATOR = new Creator() {
        /**
         * Creates a new instance from a Parcel written by {@link #writeToParcel}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of MetaFeature.
         */
        @Override
        public MetaFeature createFromParcel(Parcel source) {
            return new MetaFeature(source);
        }

        /**
         * Creates a new array of MetaFeature.
         *
         * @param size Size of the array.
         * @return Returns an array with every entry initialized to null.
         */
        @Override
        public MetaFeature[] newArray(int size) {
            return new MetaFeature[size];
        }
    };

    /**
     * No special objects are contained in the parcelled form.
     *
     * @return always 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.buildingRef);
        dest.writeInt(this.floor);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.iconUrl);
        dest.writeString(this.subType);
        // writeList accepts null, which is read back as null and replaced by an empty list in the
        // getters.
        dest.writeList(this.tags);
        dest.writeList(this.keywords);
        dest.writeInt(this.hasArea);
        dest.writeString(this.localRef);
        dest.writeString(this.assetTrackingId);
        dest.writeInt(this.rssi1m);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        // The flag and the length are written before the array so the reader can size its buffer;
        // 0 alone marks a missing array.
        if (this.floorIndexList != null) {
            dest.writeInt(1); //There is an array
            dest.writeInt(this.floorIndexList.length); //The array size.
            dest.writeIntArray(this.floorIndexList);
        } else {
            dest.writeInt(0); //No array
        }
        if (this.floorNameList != null) {
            dest.writeInt(1); //There is an array
            dest.writeInt(this.floorNameList.length); //The array size.
            dest.writeStringArray(this.floorNameList);
        } else {
            dest.writeInt(0); //No array
        }
        dest.writeString(this.optional);
        dest.writeDouble(this.naturalOrientation);
        dest.writeString(this.cssClass);
        dest.writeString(this.geometryJson);
        dest.writeString(this.description);
        // Each nested MetaFeature is written as a Parcelable through this same method,
        // recursively.
        dest.writeList(this.floors);
        dest.writeString(this.json);
    }

}
