/*
 * Checks the model catalogue: how HSModelIdentifier decodes a model number string into maker,
 * manikin and compatibility, the depth limits each model has under both units, and which manikin
 * ages each model enables. Each helper builds or queries one value and asserts its fields. The
 * failure message carries the input, so a broken case names itself.
 */
package com.synoza.aoktester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class CatalogueTest {

    private static void assertIdentifier(String identifier, HSManikinManufacturer maker, HSManikin manikin, HSCompatibility compatibility) {
        HSModelIdentifier modelIdentifier = new HSModelIdentifier(identifier);
        assertEquals(identifier, maker, modelIdentifier.manikinManufacturer);
        assertEquals(identifier, manikin, modelIdentifier.manikin);
        assertEquals(identifier, compatibility, modelIdentifier.compatibility);
    }

    @Test
    public void modelIdentifiersAreDecoded() {
        // Short identifiers decode by position. In NIB200 the first letter gives the maker, IB
        // gives the model and the following 20 gives the compatibility. LAN10 carries 10, which
        // HSCompatibility does not match, so its compatibility is null.
        assertIdentifier("NIB200", HSManikinManufacturer.Nasco, HSManikin.BabyBuddy, HSCompatibility.V20);
        assertIdentifier("NIP200", HSManikinManufacturer.Nasco, HSManikin.PromptBaby, HSCompatibility.V20);
        assertIdentifier("LAN10", HSManikinManufacturer.Laerdal, HSManikin.Anne, null);
        assertIdentifier("PZZ20", HSManikinManufacturer.Prestan, HSManikin.Unknown, HSCompatibility.V20);
        // identifiers matched whole take the maker of their model
        assertIdentifier("UU02AS", HSManikinManufacturer.Ambu, HSManikin.AmbuSam, null);
        assertIdentifier("UU02AN", HSManikinManufacturer.Laerdal, HSManikin.Anne, null);
        assertIdentifier("UU02LJ", HSManikinManufacturer.Laerdal, HSManikin.LittleAnne, null);
        assertIdentifier("UU02BD", HSManikinManufacturer.Innosonian, HSManikin.Brayden, null);
        // Whole identifiers with no known model code, UU and XY alike, fall back to the same maker
        // with an Unknown model.
        assertIdentifier("UU02UU", HSManikinManufacturer.SYNOZA, HSManikin.Unknown, null);
        assertIdentifier("UU02XY", HSManikinManufacturer.SYNOZA, HSManikin.Unknown, null);
    }

    private static void assertDepth(HSManikin manikin, boolean useNewUnit, int min, int max, int mechanicalLimit) {
        // getDepth returns boxed values under the keys min, max and mechanicalLimit. The int casts
        // unbox them, so a missing key fails with a NullPointerException rather than an assertion
        // message.
        HashMap<String, Integer> depth = manikin.getDepth(useNewUnit);
        assertEquals(manikin + " min", min, (int) depth.get("min"));
        assertEquals(manikin + " max", max, (int) depth.get("max"));
        assertEquals(manikin + " limit", mechanicalLimit, (int) depth.get("mechanicalLimit"));
    }

    @Test
    public void depthRulesFollowTheModelAndTheUnit() {
        assertDepth(HSManikin.Anne, true, 50, 60, 70);
        assertDepth(HSManikin.Brad, false, 46, 56, 65);
        // With the new unit, Brad's max rises from 56 to its mechanical limit of 65, and Prestan's
        // rises from 47 to 55, while min stays the same.
        assertDepth(HSManikin.Brad, true, 46, 65, 65);
        assertDepth(HSManikin.Prestan, false, 39, 47, 55);
        assertDepth(HSManikin.Prestan, true, 39, 55, 55);
        assertDepth(HSManikin.BestCPR_Nurugo, false, 35, 43, 50);
        assertDepth(HSManikin.Cube, true, 53, 75, 75);
        // models without depth rules take the fallback
        assertDepth(HSManikin.LittleAnne, false, 53, 65, 75);
        assertDepth(HSManikin.BabyBuddy, true, 53, 75, 75);
    }

    private static void assertAges(HSManikin manikin, boolean adult, boolean child, boolean infant) {
        HashMap<String, Boolean> ages = manikin.getEnableManikinAge();
        assertEquals(manikin + " adult", adult, ages.get("adult"));
        assertEquals(manikin + " child", child, ages.get("child"));
        assertEquals(manikin + " infant", infant, ages.get("infant"));
    }

    @Test
    public void ageRulesFollowTheModel() {
        assertAges(HSManikin.Anne, true, false, false);
        assertAges(HSManikin.LittleAnne, false, true, false);
        assertAges(HSManikin.BasicBuddy, true, true, false);
        assertAges(HSManikin.PromptBaby, false, false, true);
        // An Unknown model enables adult only, as Anne does.
        assertAges(HSManikin.Unknown, true, false, false);
        assertEquals(HSManikinAge.Infant, HSManikinAge.getEnumFromString("I"));
        assertNull(HSManikinAge.getEnumFromString("X"));
    }
}
