/*
 * Pins down checkServerVer(version, low, high): versions compare as dotted numbers field by field,
 * both bounds count, and a version longer than the upper bound passes when its leading fields
 * match that bound.
 */
package com.torlelin.image.agent.cloudserver;

import static com.torlelin.image.agent.cloudserver.VersionUtils.checkServerVer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void inclusiveDottedNumberRange() {
        assertTrue(checkServerVer("0.0", "0.0", "8.3"));
        assertTrue(checkServerVer("8.3", "0.0", "8.3"));
        assertTrue(checkServerVer("8.3.7", "0.0", "8.3"));
        // 8.10 lies above 8.3, so the fields compare as numbers; compared as text, "10" would sort
        // below "3".
        assertTrue(checkServerVer("8.10", "8.3", "9.0"));
        assertFalse(checkServerVer("8.4", "0.0", "8.3"));
        assertFalse(checkServerVer("10.0", "0.0", "8.3"));
        assertFalse(checkServerVer("8.2.9", "8.3", "9.0"));
    }
}
