package com.synoza.aoktester;

/**
 * Makers of the manikins. The one-letter codes are used as the first character of a model
 * identifier.
 */
public enum HSManikinManufacturer {
    Nasco,
    Prestan,
    SYNOZA,
    BestCPR,
    Ambu,
    Laerdal,
    Innosonian,
    ThreeBScientific;

    public String toString() {
        if(this == Nasco) return "Nasco";
        if(this == Prestan) return "Prestan";
        // SYNOZA is displayed, but getStringValue has no case for it and returns null.
        if(this == SYNOZA) return "SYNOZA";
        if(this == BestCPR) return "BestCPR";
        if(this == Ambu) return "Ambu";
        if(this == Laerdal) return "Laerdal";
        if(this == ThreeBScientific) return "3B Scientific";
        if(this == Innosonian) return "Innosonian";
        return null;
    }

    /**
     * SYNOZA returns null here. getEnumFromString parses "U" as SYNOZA, so that constant cannot be
     * written back out in the same code.
     */
    public String getStringValue() {
        if(this == Nasco) return "N";
        if(this == Prestan) return "P";
        if(this == Innosonian) return "I";
        if(this == BestCPR) return "B";
        if(this == Ambu) return "A";
        if(this == Laerdal) return "L";
        if(this == ThreeBScientific) return "S";

        return null;
    }

    /**
     * Returns null for an unmatched letter; a null argument throws.
     */
    public static HSManikinManufacturer getEnumFromString(String mnfc) {
        if(mnfc.equals("N")) return HSManikinManufacturer.Nasco;
        if(mnfc.equals("P")) return HSManikinManufacturer.Prestan;
        if(mnfc.equals("U")) return HSManikinManufacturer.SYNOZA;
        if(mnfc.equals("B")) return HSManikinManufacturer.BestCPR;
        if(mnfc.equals("A")) return HSManikinManufacturer.Ambu;
        if(mnfc.equals("L")) return HSManikinManufacturer.Laerdal;
        if(mnfc.equals("S")) return HSManikinManufacturer.ThreeBScientific;
        if(mnfc.equals("I")) return HSManikinManufacturer.Innosonian;
        return null;
    }
}
