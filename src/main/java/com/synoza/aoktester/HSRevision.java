/*
 * Revision A is written as "A0". Parsing any other string returns null.
 */
package com.synoza.aoktester;

public enum HSRevision {
    A;

    String getStringValue() {
        return "A0";
    }

    public static HSRevision getEnumFromString(String rvsn) {
        if(rvsn.equals("A0")) return HSRevision.A;
        return null;
    }
}
