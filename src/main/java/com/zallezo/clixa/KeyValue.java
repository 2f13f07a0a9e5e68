/*
 * Pairs a key with a value, ordering pairs by value and treating two pairs as equal when their
 * keys match.
 */
package com.zallezo.clixa;

public class KeyValue implements Comparable<KeyValue> {
    private String key = null;
    private String value = null;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * A null value here compares equal to anything; a non-null value compared with a null one
     * throws.
     */
    @Override
    public int compareTo(KeyValue another) {
        if (getValue() != null) {
            return getValue().compareTo(another.getValue());
        } else {
            return 0;
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Casts without a type check; a null key makes this unequal to everything, itself included.
     */
    @Override
    public boolean equals(Object other) {
        if (this.getKey() != null) {
            return this.getKey().equals(((KeyValue) other).getKey());
        } else {
            return false;
        }
    }
}
