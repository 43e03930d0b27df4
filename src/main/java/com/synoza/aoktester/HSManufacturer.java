/*
 * Converts between the two device-maker constants and the codes "IM" and "SW". Any other code, or
 * either direction unmatched, yields null.
 */
package com.synoza.aoktester;

public enum HSManufacturer {
    SYNOZA,
    SAMWOO;

    public String getStringValue()
    {
        if(this == SYNOZA) return "IM";
        if(this == SAMWOO) return "SW";

        return null;
    }

    public static HSManufacturer getEnumFromString(String mnft) {
        if(mnft.equals("IM")) return HSManufacturer.SYNOZA;
        if(mnft.equals("SW")) return HSManufacturer.SAMWOO;
        return null;
    }
}
