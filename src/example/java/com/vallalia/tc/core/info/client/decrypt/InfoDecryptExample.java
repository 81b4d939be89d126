package com.vallalia.tc.core.info.client.decrypt;

import com.google.common.collect.Sets;
import com.vallalia.corp.publicservice.common.bean.Environment;
import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;

import java.util.Set;

/**
 * Arguments: an environment name, then pairs of type and value. Prints the decrypt, mask and
 * isEncrypted results for those values.
 */
public class InfoDecryptExample {

    public static void main(String[] args) throws Exception {
        // Keeps the order of the arguments and drops repeated type-value pairs, since RawKey
        // equality is on type and key.
        Set<RawKey> keys = Sets.newLinkedHashSet();
        // args[0] names the environment, so pairs start at index 1. A last argument without a
        // partner is ignored.
        for (int i = 1; i + 1 < args.length; i += 2) {
            keys.add(new RawKey(KeyType.valueOf(args[i]), args[i + 1]));
        }
        InfoDecryptClientImpl client = new InfoDecryptClientImpl(Environment.valueOf(args[0]));
        System.out.println("decrypt:     " + client.decrypt(keys));
        System.out.println("mask:        " + client.mask(keys));
        System.out.println("isEncrypted: " + client.isEncrypted(keys));
        client.destroy();
        System.exit(0);
    }
}
