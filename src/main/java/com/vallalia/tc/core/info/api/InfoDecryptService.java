package com.vallalia.tc.core.info.api;

import com.vallalia.tc.core.info.exception.DecryptFailException;

import java.util.Map;
import java.util.Set;

/**
 * The remote encrypted-info service. Results are keyed first by KeyType, then by the input string,
 * with the plain text as value.
 */
public interface InfoDecryptService {

    Map<KeyType, Map<String, String>> decrypt(Set<RawKey> keys) throws DecryptFailException;
}
