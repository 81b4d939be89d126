/*
 * Declares a client for turning encrypted values back into plain text, grouped by key type, along
 * with masking and checks for whether a value is encrypted. Each batch method takes a set of
 * RawKey and returns a map from key type to a per-value result map. Each single method takes one
 * value and its key type.
 */
package com.vallalia.tc.core.info.client.decrypt;

import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;
import com.vallalia.tc.core.info.exception.DecryptFailException;

import java.util.Map;
import java.util.Set;

public interface InfoDecryptClient {

    /**
     * 批量解密
     */
    Map<KeyType, Map<String, String>> decrypt(Set<RawKey> encryptInfos) throws DecryptFailException;

    /**
     * 单个解密
     */
    String decrypt(String encryptInfo, KeyType keyType) throws DecryptFailException;

    /**
     * 批量脱敏，不会调用解密服务
     */
    Map<KeyType, Map<String, String>> mask(Set<RawKey> encryptInfos) throws DecryptFailException;

    /**
     * 单个脱敏，不会调用解密服务
     */
    String mask(String encryptInfo, KeyType keyType) throws DecryptFailException;


    /**
     * 批量判断是否加密
     */
    Map<KeyType, Map<String, Boolean>> isEncrypted(final Set<RawKey> encryptInfos) throws DecryptFailException;

    /**
     * 单个判断是否加密
     */
    boolean isEncrypted(final String encryptInfo, final KeyType keyType) throws DecryptFailException;
}
