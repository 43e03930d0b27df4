package com.synoza.aoktester;

/**
 * Sensor compatibility, the two-character code after the manikin code; unmatched codes parse to
 * null.
 */
public enum HSCompatibility {
    V20;

    public static HSCompatibility getEnumFromString(String cmpt) {
        // Only "20" is known; a null cmpt throws.
        if(cmpt.equals("20")) return HSCompatibility.V20;
        return null;
    }
}
