/*
 * Tests Version's reading of the product version as four numeric parts, VersionComparator's
 * token-by-token ordering, and ModuleHelper's module order and module-type lookup.
 */
package com.selneren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void versionIsReadFromMvVersionProperties() {
        // The version must be four dot-separated numbers, and joining the major, minor, patch and
        // build parts must rebuild it exactly.
        assertTrue(Version.getVersion().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals(Version.getVersion(), Version.getMajorVersion() + "." + Version.getMinorVersion() + "."
            + Version.getPatchVersion() + "." + Version.getBuildVersion());
        assertNotNull(Version.getBuildDate());
    }

    @Test
    public void comparesVersionsTokenByToken() {
        assertTrue(VersionComparator.compare("2.4.1", "2.4.0") > 0);
        // Tokens compare as numbers, not text: "2.10" is above "2.9" although "10" sorts before
        // "9" as a string; a "-SNAPSHOT" suffix is expected to be ignored.
        assertTrue(VersionComparator.compare("2.10", "2.9") > 0);
        assertEquals(0, VersionComparator.compare("2.4-SNAPSHOT", "2.4"));
    }

    @Test
    public void comparesVersionsOfUnequalLength() {
        assertEquals(0, VersionComparator.compare("2.4", "2.4.0.0"));
        assertTrue(VersionComparator.compare("2.4", "2.4.0.1") < 0);
        assertTrue(VersionComparator.compare("2.5", "2.4.9") > 0);
        assertTrue(VersionComparator.compare(null, "0.1") < 0);
        // Only the first two numbers count here, so 8.1.3 and 8.1.7 compare equal.
        assertEquals(0, VersionComparator.compareVersionUptoTwoNumbers("8.1.3", "8.1.7"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsVersionWithLetters() {
        VersionComparator.compare("2.4a", "2.4");
    }

    @Test
    public void ordersModulesByType() {
        // The installer module is expected first in the MarkView module order.
        assertEquals("installer", ModuleHelper.getModuleOrder(ModuleHelper.MARKVIEW_MODULES).get(0));
        assertEquals(ModuleHelper.ADVISOR_MODULES, ModuleHelper.getTypeFromModuleName("analytics-core"));
        assertTrue(ModuleHelper.getModuleOrderAsString(ModuleHelper.ADVISOR_MODULES).contains("'analytics-core'"));
    }
}
