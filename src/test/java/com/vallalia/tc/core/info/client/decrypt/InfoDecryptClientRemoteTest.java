/*
 * Exercises decrypt through Dubbo and ZooKeeper. The service is exported to the provider registry
 * twice, once with no group and once in group g1. Each test builds its own client for an
 * environment whose registry either has those providers (BETA, CN6) or is empty (CN8, CN1). The
 * tests expect results grouped by type with plain values passed through, a 100-key limit, and
 * service errors reaching the caller unchanged. They also expect clients on an empty registry to
 * still get an answer, and "no provider service!" when nothing serves the group.
 */
package com.vallalia.tc.core.info.client.decrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ServiceConfig;
import com.google.common.collect.Sets;
import com.vallalia.corp.publicservice.common.bean.Environment;
import com.vallalia.tc.core.info.api.InfoDecryptService;
import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;
import com.vallalia.tc.core.info.exception.DecryptFailException;
import com.vallalia.tc.core.info.server.InfoDecryptServer;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote jobs, decrypt and failover, against the stand-in service exported to the provider
 * registry, once without a group and once with the group "g1".
 */
public class InfoDecryptClientRemoteTest {
    /**
     * The plain texts these values are expected to decrypt to are asserted below. The server
     * decrypts them under the info.key that TestRegistry sets.
     */
    private static final String PHONE = "138****5678$g8koMU0wVP7bywKD816VWQ==";
    private static final String PERSONAL_ID = "1101**********1234$1oPrrOTs7+btnyT6J1VFLa95Uw0CwT+G+G1yNGgjREw=";

    private static ServiceConfig<InfoDecryptService> service;
    private static ServiceConfig<InfoDecryptService> groupService;
    private InfoDecryptClientImpl client;

    @BeforeClass
    public static void exportService() {
        TestRegistry.init();
        // Port -1 takes a free port and a null group means no group. Scope remote makes clients in
        // this JVM look the service up in the registry.
        service = InfoDecryptServer.export(TestRegistry.PROVIDER_ZK, -1, null);
        // A second provider, which only clients with group g1 find.
        groupService = InfoDecryptServer.export(TestRegistry.PROVIDER_ZK, -1, "g1");
    }

    @AfterClass
    public static void unexportService() {
        service.unexport();
        groupService.unexport();
    }

    @After
    public void destroyClient() throws Exception {
        client.destroy();
    }

    @Test
    public void decryptBatchAndSingle() throws Exception {
        client = new InfoDecryptClientImpl(Environment.BETA);
        // The blank phone and the null-typed key are expected to vanish, giving exactly two types.
        // Plain values map to themselves.
        Set<RawKey> keys = Sets.newHashSet(new RawKey(KeyType.phone, PHONE), new RawKey(KeyType.phone, "13900001111"),
                new RawKey(KeyType.personal_id, PERSONAL_ID), new RawKey(KeyType.personal_id, "110101199001015678"),
                new RawKey(KeyType.phone, " "), new RawKey(null, "13700001111"));
        Map<KeyType, Map<String, String>> decrypted = client.decrypt(keys);

        assertEquals(2, decrypted.size());
        assertEquals(2, decrypted.get(KeyType.phone).size());
        assertEquals("13812345678", decrypted.get(KeyType.phone).get(PHONE));
        assertEquals("13900001111", decrypted.get(KeyType.phone).get("13900001111"));
        assertEquals(2, decrypted.get(KeyType.personal_id).size());
        assertEquals("110101199001011234", decrypted.get(KeyType.personal_id).get(PERSONAL_ID));
        assertEquals("110101199001015678", decrypted.get(KeyType.personal_id).get("110101199001015678"));
        assertEquals("13812345678", client.decrypt(PHONE, KeyType.phone));

        // Adds 100 distinct keys, 13800000 through 138000099, which brings the set to 106, so the
        // batch must be refused.
        for (int i = 0; i < 100; i++) {
            keys.add(new RawKey(KeyType.phone, "1380000" + i));
        }
        try {
            client.decrypt(keys);
            fail("more than 100 keys must be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void serviceFailureIsNotFailedOver() throws Exception {
        // CN6's registry has the provider, which cannot decrypt this value and throws
        // DecryptFailException with "cannot decrypt " plus the info. The message is expected
        // unchanged, so this failure is not retried elsewhere.
        client = new InfoDecryptClientImpl(Environment.CN6);
        try {
            client.decrypt("138****5678$bm90IGNpcGhlcg==", KeyType.phone);
            fail("a value the service cannot decrypt must fail");
        } catch (DecryptFailException expected) {
            assertEquals("cannot decrypt 138****5678$bm90IGNpcGhlcg==", expected.getMessage());
        }
    }

    @Test
    public void cn1FailsOverPastCn8ToCn6() throws Exception {
        // CN1's registry is empty, yet the call must still return the plain text.
        client = new InfoDecryptClientImpl(Environment.CN1);
        assertEquals("13812345678", client.decrypt(PHONE, KeyType.phone));
    }

    @Test
    public void cn8FailsOverToCn6UntilDestroyed() throws Exception {
        client = new InfoDecryptClientImpl(Environment.CN8);
        assertEquals("13812345678", client.decrypt(PHONE, KeyType.phone));
        // After destroy, the same call must throw DecryptFailException instead of reaching a
        // provider.
        client.destroy();
        try {
            client.decrypt(PHONE, KeyType.phone);
            fail("a destroyed client must not reach the service");
        } catch (DecryptFailException expected) {
            // every reference is gone
        }
    }

    @Test
    public void failsWhenNoEnvironmentServesTheGroup() throws Exception {
        // No export uses group nobody, so none of the three environments the test expects to be
        // tried has a provider.
        client = new InfoDecryptClientImpl(Environment.CN8, "nobody");
        try {
            client.decrypt(PHONE, KeyType.phone);
            fail("all three environments must fail");
        } catch (DecryptFailException expected) {
            assertEquals("no provider service!", expected.getMessage());
        }
    }

    @Test
    public void failsWhenThePrimaryFailsWithoutFallback() throws Exception {
        // With BETA failing and no fallback, an encrypted key must raise an exception instead of
        // being left out of the result.
        client = new InfoDecryptClientImpl(Environment.BETA, "nobody");
        try {
            client.decrypt(Sets.newHashSet(new RawKey(KeyType.phone, PHONE)));
            fail("an encrypted key must not vanish from the result");
        } catch (DecryptFailException expected) {
            assertEquals("no provider service!", expected.getMessage());
        }
    }

    @Test
    public void groupClientIsServedByGroupProvider() throws Exception {
        // Served by the provider exported in group g1.
        client = new InfoDecryptClientImpl(Environment.BETA, "g1");
        assertEquals("13812345678", client.decrypt(PHONE, KeyType.phone));
    }
}
