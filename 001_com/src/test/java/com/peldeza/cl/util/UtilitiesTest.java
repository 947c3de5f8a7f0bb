/*
 * Covers small static helpers: null-tolerant string joining, strict date ordering, hex digests and
 * Basic credential encoding. It then tests the registry of named thread-local values, including
 * which values lookups can see and the three ways of clearing them.
 */
package com.peldeza.cl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void testConcatDatesAndHashes() {
        // A null element becomes an empty piece between separators, and a null separator joins the
        // pieces with nothing between them.
        assertEquals("a,,b", CLUtils.concatStringsAvoidNull(",", "a", null, "b"));
        assertEquals("ab", CLUtils.concatStringsAvoidNull(null, "a", null, "b"));
        assertEquals("a b", CLUtils.concatStringsAvoidNull(" ", "a", "b"));

        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // Ordering is strict: equal instants and a null start both give false rather than an
        // exception.
        assertTrue(DateUtils.validateDatesOrder(start, end));
        assertFalse(DateUtils.validateDatesOrder(end, start));
        assertFalse(DateUtils.validateDatesOrder(start, start));
        assertFalse(DateUtils.validateDatesOrder(null, end));

        // Digests come back as lowercase hex. The credential encoder gives the same Base64 whether
        // user and password arrive separately or already joined with a colon.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptionUtil.sha1("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtil.md5("abc"));
        assertEquals("dTpw", EncryptionUtil.encodeCredentialsBase64("u", "p"));
        assertEquals("dTpw", EncryptionUtil.encodeCredentialsBase64("u:p"));
    }

    @Test
    public void testThreadLocals() {
        // Entries are keyed by owner class and name, and the boolean makes the value visible to
        // ThreadLocalHandler.get. The entry registered without it reads as null through the
        // handler, although its wrapper still holds the value.
        ThreadLocalHandler.<String>register(UtilitiesTest.class, "exposed", true).set("seen");
        ThreadLocalWrapper<String> hidden = ThreadLocalHandler.register(UtilitiesTest.class, "hidden");
        hidden.set("kept");
        // The supplier gives the thread's initial value, so get returns it before any set.
        ThreadLocalWrapper<String> filled = ThreadLocalHandler.register(String.class, "filled", () -> "made", true);

        assertEquals("seen", ThreadLocalHandler.get(UtilitiesTest.class, "exposed"));
        assertNull(ThreadLocalHandler.get(UtilitiesTest.class, "hidden"));
        assertEquals("made", ThreadLocalHandler.get(String.class, "filled", String.class));

        // Clearing by name removes only that entry, and clearing by class also reaches hidden
        // entries. The no-argument clear drops the set value, after which the supplier fills the
        // value again.
        ThreadLocalHandler.clear(UtilitiesTest.class, "exposed");
        assertNull(ThreadLocalHandler.get(UtilitiesTest.class, "exposed"));
        assertEquals("kept", hidden.get());
        ThreadLocalHandler.clear(UtilitiesTest.class);
        assertNull(hidden.get());
        filled.set("other");
        ThreadLocalHandler.clear();
        assertEquals("made", filled.get());
    }
}
