/*
 * Converts between one-letter age codes ("N", "I", "B", "C", "A") and the five age constants. Each
 * conversion returns null for an unlisted input. getEnumFromString throws NullPointerException on
 * a null string, while getStringValue returns null for a null age.
 */
package com.synoza.aoktester;

public enum HSManikinAge {
    Newborn,
    Infant,
    Baby,
    Child,
    Adult;

    public static HSManikinAge getEnumFromString(String age) {
        if (age.equals("N")) return HSManikinAge.Newborn;
        if (age.equals("I")) return HSManikinAge.Infant;
        if (age.equals("B")) return HSManikinAge.Baby;
        if (age.equals("C")) return HSManikinAge.Child;
        if (age.equals("A")) return HSManikinAge.Adult;
        return null;
    }

    public static String getStringValue(HSManikinAge age) {
        if (age == HSManikinAge.Newborn) return "N";
        if (age == HSManikinAge.Infant) return "I";
        if (age == HSManikinAge.Baby) return "B";
        if (age == HSManikinAge.Child) return "C";
        if (age == HSManikinAge.Adult) return "A";
        return null;
    }
}
