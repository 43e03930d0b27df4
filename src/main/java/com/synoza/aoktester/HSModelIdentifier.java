package com.synoza.aoktester;

/*
 * Identifier layout:
 *   Manikin manufacturer ( 1 character )
 *   Manikin ( 2 characters )
 *   Compatibility ( 2 characters )
 */
public class HSModelIdentifier {

    public HSManikinManufacturer manikinManufacturer = null;
    public HSManikin manikin = null;
    public HSManikinAge manikinType = null;
    public HSCompatibility compatibility = null;
    public HSRevision revision = null;
    public HSManufacturer manufacturer = null;
    
    /**
     * The identifier must be at least 5 characters, or substring throws. An unknown first letter
     * leaves manikinManufacturer null, and the equals call on the next line then throws.
     */
    public HSModelIdentifier(String identifier) {

        manikinManufacturer = HSManikinManufacturer.getEnumFromString(identifier.substring(0, 1));
        if(manikinManufacturer.equals(HSManikinManufacturer.SYNOZA)) {
            // SYNOZA identifiers are matched only as whole six-character strings. The manufacturer
            // is then replaced with the actual maker of the model, so the stored value is SYNOZA
            // only for "UU02UU" and for identifiers that are not listed here.
            if(identifier.equals("UU02UU")) {
                manikin = HSManikin.getIEnumFromString("UN");
            }
            else if(identifier.equals("UU02AS")) {
                manikinManufacturer = HSManikinManufacturer.getEnumFromString("A");
                manikin = HSManikin.getIEnumFromString("AS");
            }
            else if(identifier.equals("UU02AN")) {
                manikinManufacturer = HSManikinManufacturer.getEnumFromString("L");
                manikin = HSManikin.getIEnumFromString("AN");
            }
            else if(identifier.equals("UU02LJ")) {
                manikinManufacturer = HSManikinManufacturer.getEnumFromString("L");
                manikin = HSManikin.getIEnumFromString("LJ");
            }
            else if(identifier.equals("UU02BD")) {
                manikinManufacturer = HSManikinManufacturer.getEnumFromString("I");
                manikin = HSManikin.getIEnumFromString("BD");
            }
            else {
                manikin = HSManikin.getIEnumFromString("UN");
            }
        }
        else
        {
            // Characters 1 to 2 are the manikin code and 3 to 4 the compatibility code. On the
            // SYNOZA path, compatibility, manikinType, revision and manufacturer all stay null.
            manikin = HSManikin.getIEnumFromString(identifier.substring(1,3));
            compatibility = HSCompatibility.getEnumFromString(identifier.substring(3, 5));
        }
    }

}
