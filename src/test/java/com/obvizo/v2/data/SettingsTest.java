/*
 * Checks Settings lookups by section id. Section 10 is SOUND, section 20 is LIVE with no buffering
 * when stopped, and section 30 disables the notification player. Ids with no settings, including
 * null and the text "null", give a null type and false for both flags rather than throwing.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void shippedSectionsAnswerTheirSettings() {
        assertEquals(SettingsConstants.ModuleType.SOUND, Settings.getGbsettingsSectionsType("10"));
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("20"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("20"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("21"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("30"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("10"));
    }

    @Test
    public void unknownSectionsAnswerNullAndFalse() {
        // null and the literal string "null" are checked separately, so both must fall through to
        // the defaults.
        for (String sectionId : new String[]{"99", null, "null"}) {
            assertNull(Settings.getGbsettingsSectionsType(sectionId));
            assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId));
            assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(sectionId));
        }
    }
}
