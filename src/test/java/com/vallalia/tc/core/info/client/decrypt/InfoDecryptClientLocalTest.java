/*
 * Checks mask and isEncrypted, the client jobs that need no decryption service, against one client
 * built for BETA. Batch calls are expected to group results by KeyType and then by key string,
 * dropping keys that are blank or have no type. Single calls handle blank info and a null type as
 * each test shows. TestRegistry.init must run before Environment is first touched, because each
 * Environment reads its zk.* property once, when the enum loads.
 */
package com.vallalia.tc.core.info.client.decrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Sets;
import com.vallalia.corp.publicservice.common.bean.Environment;
import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;

import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local jobs, mask and isEncrypted, which never call the decryption service.
 */
public class InfoDecryptClientLocalTest {
    /**
     * Eleven characters; phone keeps 3 at the head and 4 at the tail, so 11 - 7 = 4 stars give
     * 138****5678.
     */
    private static final String PLAIN_PHONE = "13812345678";
    /**
     * The part before '$' is already 138****5678, so the plain and encrypted forms must mask
     * alike.
     */
    private static final String ENCRYPTED_PHONE = "138****5678$g8koMU0wVP7bywKD816VWQ==";
    /**
     * Eighteen characters; personal_id keeps 4 and 4, which leaves 10 stars: 1101**********1234.
     */
    private static final String PLAIN_ID = "110101199001011234";

    private static InfoDecryptClientImpl client;

    @BeforeClass
    public static void setUp() {
        TestRegistry.init();
        client = new InfoDecryptClientImpl(Environment.BETA);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        client.destroy();
    }

    @Test
    public void maskBatchShowsEachValueAndSkipsBlankOrTypeless() throws Exception {
        // The blank phone and the null-typed key must be left out, which leaves two entries per
        // type. "123" is no longer than 4 + 4, so it becomes all stars, "***".
        Set<RawKey> keys = Sets.newHashSet(new RawKey(KeyType.phone, PLAIN_PHONE),
                new RawKey(KeyType.phone, ENCRYPTED_PHONE), new RawKey(KeyType.personal_id, PLAIN_ID),
                new RawKey(KeyType.personal_id, "123"), new RawKey(KeyType.phone, " "), new RawKey(null, PLAIN_ID));
        Map<KeyType, Map<String, String>> masked = client.mask(keys);

        assertEquals(2, masked.get(KeyType.phone).size());
        assertEquals("138****5678", masked.get(KeyType.phone).get(PLAIN_PHONE));
        assertEquals("138****5678", masked.get(KeyType.phone).get(ENCRYPTED_PHONE));
        assertEquals(2, masked.get(KeyType.personal_id).size());
        assertEquals("1101**********1234", masked.get(KeyType.personal_id).get(PLAIN_ID));
        assertEquals("***", masked.get(KeyType.personal_id).get("123"));
        // Null or empty input is expected to give null rather than an empty map.
        assertNull(client.mask((Set<RawKey>) null));
        assertNull(client.mask(Sets.<RawKey>newHashSet()));
    }

    @Test
    public void maskSingle() throws Exception {
        assertEquals("138****5678", client.mask(PLAIN_PHONE, KeyType.phone));
        assertEquals("138****5678", client.mask(ENCRYPTED_PHONE, KeyType.phone));
        // Single mask returns null for null info and an empty string for blank info, but throws on
        // a null type.
        assertNull(client.mask(null, KeyType.phone));
        assertEquals("", client.mask("  ", KeyType.phone));
        try {
            client.mask(PLAIN_PHONE, null);
            fail("a null KeyType must be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void isEncryptedBatch() throws Exception {
        // "$abc" has '$' at index 0 and "abc$" has it at length - 1, so neither counts as
        // encrypted. The empty phone and the null-typed key are dropped.
        Set<RawKey> keys = Sets.newHashSet(new RawKey(KeyType.phone, PLAIN_PHONE),
                new RawKey(KeyType.phone, ENCRYPTED_PHONE), new RawKey(KeyType.personal_id, "$abc"),
                new RawKey(KeyType.personal_id, "abc$"), new RawKey(KeyType.phone, ""), new RawKey(null, PLAIN_ID));
        Map<KeyType, Map<String, Boolean>> encrypted = client.isEncrypted(keys);

        assertEquals(2, encrypted.get(KeyType.phone).size());
        assertFalse(encrypted.get(KeyType.phone).get(PLAIN_PHONE));
        assertTrue(encrypted.get(KeyType.phone).get(ENCRYPTED_PHONE));
        assertFalse(encrypted.get(KeyType.personal_id).get("$abc"));
        assertFalse(encrypted.get(KeyType.personal_id).get("abc$"));
    }

    @Test
    public void isEncryptedSingleRefusesBlankInfo() throws Exception {
        assertTrue(client.isEncrypted(ENCRYPTED_PHONE, KeyType.phone));
        assertFalse(client.isEncrypted(PLAIN_PHONE, KeyType.phone));
        // Single mask maps blank info to an empty string, but single isEncrypted throws on it.
        try {
            client.isEncrypted(" ", KeyType.phone);
            fail("blank info must be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
