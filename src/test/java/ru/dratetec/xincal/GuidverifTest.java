/*
 * Checks Guidverif.verification against GUIDs built by the guid helper, one accepted case and
 * several near misses. The helper hashes the first, fourth and fifth groups joined together,
 * writes the SHA-256 as 64 lower-case hex digits and builds groups two and three from digits
 * sampled out of it.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

public class GuidverifTest {

    /** A table GUID made by the rule: groups two and three are every eighth hex digit of the others' SHA-256. */
    static String guid(String first, String fourth, String fifth) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((first + fourth + fifth).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        StringBuilder sample = new StringBuilder();
        // i runs 7, 15, …, 63, which gives eight digits: the first four become group two and the
        // last four become group three.
        for (int i = 7; i < 64; i += 8) {
            sample.append(hex.charAt(i));
        }
        return first + "-" + sample.substring(0, 4) + "-" + sample.substring(4) + "-" + fourth + "-" + fifth;
    }

    @Test
    public void acceptsOnlyAGuidMadeByItsRule() throws Exception {
        String table = guid("0123abcd", "4567", "89abcdef0123");
        assertTrue(new Guidverif().verification(table));

        String[] groups = table.split("-");
        // Picks a digit different from the first one of group two, so the changed GUID breaks the
        // hash rule while keeping its shape.
        String wrongDigit = groups[1].charAt(0) == '0' ? "1" : "0";
        assertFalse(new Guidverif().verification(table.replaceFirst("-" + groups[1].charAt(0), "-" + wrongDigit)));
        // Upper case, an extra leading digit, a sixth group and a lone first group must all be
        // refused.
        assertFalse(new Guidverif().verification(table.toUpperCase()));
        assertFalse(new Guidverif().verification("0" + table));
        assertFalse(new Guidverif().verification(table + "-0000"));
        assertFalse(new Guidverif().verification("0123abcd"));
    }
}
