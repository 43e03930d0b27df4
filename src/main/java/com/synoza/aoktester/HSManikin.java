/*
 * Describes each supported CPR manikin model and the data the tester needs for it: a display name,
 * a two-letter code, a numeric value, a compression depth window, the patient ages it can
 * represent, and its maker. getIEnumFromString turns a two-letter code into a constant and
 * getStringValue turns a constant back into a code. Six constants (LittleAnne, BabyBuddy,
 * PromptBaby, ThreeBBasicBilly, BestCPR_Nurugo, TERi) have no code of their own in getStringValue
 * and are written as "UN", which parses back as Unknown. The other methods are independent lookups
 * that switch on the constant and keep no state.
 */
package com.synoza.aoktester;

import java.util.HashMap;

public enum HSManikin {
    Anne,
    LittleAnne,
    AmbuBasic,
    AmbuSam,
    AmbuJunior,
    AmbuBaby,
    BasicBuddy,
    BabyBuddy,
    ManCompression,
    Prompt,
    PromptBaby,
    Prestan,
    PrestanUltralite,
    Brad,
    Cube,
    ThreeBBasicBilly,
    BestCPR_Nurugo,
    Brayden,
    TERi,
    Unknown;

    /**
     * Overrides Enum.toString for display only; name() still returns the constant name, so valueOf
     * works on names, not on these strings (valueOf("Little Anne") throws).
     */
    public String toString() {
        if(this == Anne) return "Anne";
        if(this == LittleAnne) return "Little Anne";
        if(this == AmbuBasic) return "AmbuBasic";
        if(this == AmbuSam) return "AmbuSam";
        if(this == AmbuJunior) return "AmbuJunior";
        if(this == AmbuBaby) return "AmbuBaby";
        if(this == BasicBuddy) return "BasicBuddy";
        if(this == BabyBuddy) return "BabyBuddy";
        if(this == ManCompression) return "ManCompression";
        if(this == Prompt) return "Prompt";
        // The displayed text can differ from the constant name, as here and for ThreeBBasicBilly
        // ("BASICBilly+").
        if(this == PromptBaby) return "InfantPrompt";
        if(this == Prestan) return "Prestan";
        if(this == PrestanUltralite) return "PrestanUltralite";
        if(this == Brad) return "Brad";
        if(this == Cube) return "Cube";
        if(this == ThreeBBasicBilly) return "BASICBilly+";
        if(this == Brayden) return "Brayden";
        if(this == BestCPR_Nurugo) return "BestCPR Nurugo";
        if(this == TERi) return "TERi";
        if(this == Unknown) return "Unknown";
        return "Unknown";
    }

    /**
     * Produces the code that getIEnumFromString reads. Any constant without its own line falls
     * through to "UN". For example, TERi gives "UN", which parses back as Unknown rather than
     * TERi.
     */
    public String getStringValue()
    {
        if(this == Anne) return "AN";
        if(this == AmbuBasic) return "AB";
        if(this == AmbuSam) return "AS";
        if(this == AmbuJunior) return "AJ";
        if(this == AmbuBaby) return "BY";
        if(this == BasicBuddy) return "BB";
        if(this == ManCompression) return "AC";
        if(this == Prompt) return "PT";
        if(this == Prestan) return "PA";
        if(this == PrestanUltralite) return "UL";
        if(this == Brad) return "BR";
        if(this == Cube) return "CB";
        if(this == Brayden) return "BD";
        if(this == Unknown) return "UN";
        return "UN";
    }

    /**
     * Only nine constants get a value from 1 to 9, with Unknown as 9. Every other constant, such
     * as AmbuSam or TERi, returns 0, so 0 can mean several models.
     */
    public int getRawValue() {
        if(this == Anne) return 1;
        if(this == AmbuBasic) return 2;
        if(this == BasicBuddy) return 3;
        if(this == Prompt) return 4;
        if(this == Prestan) return 5;
        if(this == PrestanUltralite) return 6;
        if(this == Brad) return 7;
        if(this == Cube) return 8;
        if(this == Unknown) return 9;
        return 0;
    }

    /**
     * Exact, case-sensitive match on the two-letter code. Any unlisted code, including "" or "an",
     * yields Unknown rather than null. A null argument throws NullPointerException because equals
     * is called on it.
     */
    public static HSManikin getIEnumFromString(String manikin) {
        if(manikin.equals("AN")) return HSManikin.Anne;
        if(manikin.equals("LJ")) return HSManikin.LittleAnne;
        if(manikin.equals("AB")) return HSManikin.AmbuBasic;
        if(manikin.equals("AS")) return HSManikin.AmbuSam;
        if(manikin.equals("AJ")) return HSManikin.AmbuJunior;
        if(manikin.equals("BY")) return HSManikin.AmbuBaby;
        if(manikin.equals("BB")) return HSManikin.BasicBuddy;
        if(manikin.equals("IB")) return HSManikin.BabyBuddy;
        if(manikin.equals("AC")) return HSManikin.ManCompression;
        if(manikin.equals("PT")) return HSManikin.Prompt;
        if(manikin.equals("IP")) return HSManikin.PromptBaby;
        if(manikin.equals("PA")) return HSManikin.Prestan;
        if(manikin.equals("UL")) return HSManikin.PrestanUltralite;
        if(manikin.equals("BD")) return HSManikin.Brayden;
        if(manikin.equals("BR")) return HSManikin.Brad;
        if(manikin.equals("CB")) return HSManikin.Cube;
        if(manikin.equals("BI")) return HSManikin.ThreeBBasicBilly;
        if(manikin.equals("NU")) return HSManikin.BestCPR_Nurugo;
        if(manikin.equals("TE")) return HSManikin.TERi;
        if(manikin.equals("UN")) return HSManikin.Unknown;
        return HSManikin.Unknown;
    }

    /**
     * Returns a new map with the keys "min", "max" and "mechanicalLimit" for this model. With
     * useNewUnit true, several models widen max up to mechanicalLimit while min stays the same.
     * Anne, AmbuBasic, AmbuSam, ManCompression, Brayden, BestCPR_Nurugo, PromptBaby and TERi give
     * the same values either way.
     */
    public HashMap<String, Integer> getDepth(boolean useNewUnit)
    {
        HashMap<String, Integer> depth = new HashMap<String, Integer>();

        int min;
        int max;
        int mechanicalLimit;

        if(this == Anne) {
            min = 50;
            max = 60;
            mechanicalLimit = 70;
        }
        else if(this == AmbuBasic) {
            min = 53;
            max = 64;
            mechanicalLimit = 75;
        }
        else if(this == AmbuSam) {
            min = 47;
            max = 58;
            mechanicalLimit = 67;
        }
        else if(this == AmbuJunior) {
            // Pattern used by the switchable models: false keeps a narrower max, true sets max
            // equal to mechanicalLimit. For example, AmbuJunior gives 47/58/67 with false and
            // 47/67/67 with true.
            if(false == useNewUnit) {
                min = 47;
                max = 58;
            }
            else {
                min = 47;
                max = 67;
            }
            mechanicalLimit = 67;
        }
        else if(this == AmbuBaby) {
            if(false == useNewUnit) {
                min = 47;
                max = 58;
            }
            else {
                min = 47;
                max = 67;
            }
            mechanicalLimit = 67;
        }
        else if(this == ManCompression) {
            min = 47;
            max = 58;
            mechanicalLimit = 67;
        }
        else if(this == ThreeBBasicBilly) {
            if(false == useNewUnit) {
                min = 46;
                max = 56;
            }
            else {
                min = 46;
                max = 65;
            }
            mechanicalLimit = 65;
        }
        else if(this == Brayden || this == BestCPR_Nurugo) {
            min = 35;
            max = 43;
            mechanicalLimit = 50;
        }
        else if(this == BasicBuddy) {
            if(false == useNewUnit) {
                min = 29;
                max = 38;
            }
            else {
                min = 29;
                max = 42;
            }
            mechanicalLimit = 42;
        }
        else if(this == Prompt) {
            if(false == useNewUnit) {
                min = 30;
                max = 37;
            }
            else {
                min = 30;
                max = 43;
            }
            mechanicalLimit = 43;
        }
        else if(this == PromptBaby) {
            min = 50;
            max = 60;
            mechanicalLimit = 70;
        }
        else if(this == Prestan) {
            min = 39;
            // Prestan gives 39/47/55 with false and 39/55/55 with true. Only max depends on the
            // flag here.
            if(false == useNewUnit) {
                max = 47;
            }
            else {
                max = 55;
            }
            mechanicalLimit = 55;
        }
        else if(this == PrestanUltralite) {
            if(false == useNewUnit) {
                min = 46;
                max = 56;
            }
            else {
                min = 46;
                max = 65;
            }
            mechanicalLimit = 65;
        }
        else if(this == Brad) {
            if(false == useNewUnit) {
                min = 46;
                max = 56;
            }
            else {
                min = 46;
                max = 65;
            }
            mechanicalLimit = 65;
        }
        else if(this == Cube) {
            if(false == useNewUnit) {
                min = 53;
                max = 65;
                mechanicalLimit = 75;
            }
            else {
                min = 53;
                max = 75;
                mechanicalLimit = 75;
            }
        }
        else if(this == TERi) {
            min = 52;
            max = 63;
            mechanicalLimit = 73;
        }
        else if(this == Unknown) {
            if(false == useNewUnit) {
                min = 53;
                max = 65;
                mechanicalLimit = 75;
            }
            else {
                min = 53;
                max = 75;
                mechanicalLimit = 75;
            }
        }
        else {
            if(false == useNewUnit) {
                min = 53;
                max = 65;
                mechanicalLimit = 75;
            }
            else {
                min = 53;
                max = 75;
                mechanicalLimit = 75;
            }
        }

        depth.put("min",min);
        depth.put("max",max);
        depth.put("mechanicalLimit",mechanicalLimit);

        return depth;
    }

    /**
     * Returns a new map with the keys "adult", "child" and "infant". Every constant has a branch.
     * ThreeBBasicBilly, BasicBuddy and Prompt enable both adult and child. AmbuBaby, BabyBuddy and
     * PromptBaby enable only infant. No model enables infant together with another age.
     */
    public HashMap<String, Boolean> getEnableManikinAge() {

        HashMap<String, Boolean> enableManikinTypes = new HashMap<String, Boolean>();

        // Start all flags false so that a constant matching no branch would report no ages at all.
        boolean adult = false;
        boolean child = false;
        boolean infant = false;

        if(this == Anne) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == LittleAnne) {
            adult = false;
            child = true;
            infant = false;
        }
        else if(this == AmbuBasic) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == AmbuSam) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == AmbuJunior) {
            adult = false;
            child = true;
            infant = false;
        }
        else if(this == AmbuBaby) {
            adult = false;
            child = false;
            infant = true;
        }
        else if(this == ManCompression) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == ThreeBBasicBilly) {
            adult = true;
            child = true;
            infant = false;
        }
        else if(this == Brayden || this == BestCPR_Nurugo ) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == BasicBuddy) {
            adult = true;
            child = true;
            infant = false;
        }
        else if(this == BabyBuddy) {
            adult = false;
            child = false;
            infant = true;
        }
        else if(this == Prompt) {
            adult = true;
            child = true;
            infant = false;
        }
        else if(this == PromptBaby) {
            adult = false;
            child = false;
            infant = true;
        }
        else if(this == Prestan) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == PrestanUltralite) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == Brad) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == Cube) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == TERi) {
            adult = true;
            child = false;
            infant = false;
        }
        else if(this == Unknown) {
            adult = true;
            child = false;
            infant = false;
        }

        enableManikinTypes.put("adult",adult);
        enableManikinTypes.put("child",child);
        enableManikinTypes.put("infant",infant);

        return enableManikinTypes;

    }

    /**
     * Reads only its argument and ignores the constant it is called on, so
     * Anne.getManufacturer(Cube) returns SYNOZA. Returns null for Unknown and for every model not
     * listed, including AmbuSam, Brayden and TERi.
     */
    public HSManikinManufacturer getManufacturer(HSManikin manikin)
    {
        if(manikin == Anne) return HSManikinManufacturer.Laerdal;
        if(manikin == BasicBuddy || manikin == Prompt || manikin == Brad) return HSManikinManufacturer.Nasco;
        if(manikin == Prestan || manikin == PrestanUltralite) return HSManikinManufacturer.Prestan;
        if(manikin == AmbuBasic) return HSManikinManufacturer.Ambu;
        if(manikin == Cube) return HSManikinManufacturer.SYNOZA;
        if(manikin == Unknown) return null;
        return null;
    }

    /**
     * True for exactly the three models that getManufacturer maps to Nasco. It is false for all
     * others, including Unknown.
     */
    public boolean isLowResponsiveType()
    {
        if(this == BasicBuddy || this == Prompt || this == Brad)
        {
            return true;
        } else {
            return false;
        }
    }
}
