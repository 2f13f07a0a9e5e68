/*
 * Describes one Roku device, found by discovery or stored locally, with its uuid, location URL,
 * display name and an index. Devices sort by name and count as equal only by a non-null uuid,
 * which lets discovered devices be matched to stored ones while uuid-less entries never match
 * anything.
 */
package com.zallezo.clixa;

import java.io.Serializable;

public class RokuDevice implements Serializable, Comparable<RokuDevice> {
    private String uuid = null;
    private String location = null;
    private String name = null;
    private int index;

    public RokuDevice() {
        index = -1;
    }

    public RokuDevice(String uuid, String location, String friendlyName) {
        this(-1, uuid, location, friendlyName);
    }

    public RokuDevice(int i, String uuid, String location, String friendlyName) {
        index = i;
        this.uuid = uuid;
        this.location = location;

        name = friendlyName;
    }

    /**
     * A null name compares equal to anything; a non-null name compared with a null one throws.
     */
    @Override
    public int compareTo(RokuDevice another) {
        if (getName() != null) {
            return getName().compareTo(another.getName());
        } else {
            return 0;
        }
    }

    public String getHost() {
        if (location != null) {
            return location.replaceAll("http://", "").replaceAll(":8060/", "");
        } else {
            return location;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Devices without a uuid have their URL rebuilt from the host on ECP port 8060; devices with a
     * uuid use the stored location as-is.
     */
    public String getBaseUrl() {
        if (uuid == null) {
            return "http://" + getHost() + ":8060/";
        }
        return location;
    }

    public void setLocation(String host) {
        this.location = host;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Equality is by uuid only, so a device without a uuid is never equal to anything.
     */
    @Override
    public boolean equals(Object other) {
        if (this.getUuid() != null) {
            return this.getUuid().equals(((RokuDevice) other).getUuid());
        } else {
            return false;
        }
    }

    public String getLocation() {
        return location;
    }

    public String toString() {
        return name;
    }
}
