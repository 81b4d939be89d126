/*
 * Implements the decrypt client over Dubbo. Construction builds a reference to the info decrypt
 * service in the configured environment's registry. For CN8, CN6 and CN1 it also builds up to two
 * backup references in the other two. Batch decrypt first sorts the input locally with
 * KeyType.encrypted: values that are not encrypted are echoed back, and only encrypted ones go
 * over RPC. It then merges both results by key type. RPC calls fall through the primary, slave and
 * slave-slave references on RpcException. Masking and encryption checks run locally through
 * KeyType. The references are released by destroy.
 */
package com.vallalia.tc.core.info.client.decrypt;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vallalia.corp.publicservice.common.bean.Environment;
import com.vallalia.corp.publicservice.common.util.ReferenceConfigBuilder;
import com.vallalia.tc.core.info.api.InfoDecryptService;
import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;
import com.vallalia.tc.core.info.exception.DecryptFailException;

import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoDecryptClientImpl implements InfoDecryptClient {
    private static Logger log = LoggerFactory.getLogger(InfoDecryptClientImpl.class);

    private Environment environment;
    /**
     * Dubbo group used for every reference built here; the one-argument constructor leaves it
     * null.
     */
    private String group;

    /**
     * Primary reference, built against the environment's own registry and checked non-null during
     * construction.
     */
    private InfoDecryptService infoDecryptService;
    private ReferenceConfig<InfoDecryptService> idReferenceConfig;
    /**
     * Backup references, tried in order after the primary; both stay null in BETA, DEV and any
     * environment other than CN8, CN6 or CN1.
     */
    private InfoDecryptService infoDecryptSlaveService;
    private ReferenceConfig<InfoDecryptService> idReferenceSlaveConfig;
    private InfoDecryptService infoDecryptSlaveSlaveService;
    private ReferenceConfig<InfoDecryptService> idReferenceSlaveSlaveConfig;

    /**
     * Builds and checks the references immediately, so construction fails if the primary service
     * proxy cannot be obtained.
     */
    public InfoDecryptClientImpl(Environment environment) {
        this.environment = environment;
        afterPropertiesSet();
    }

    public InfoDecryptClientImpl(Environment environment, String group) {
        this.environment = environment;
        this.group = group;
        afterPropertiesSet();
    }

    /**
     * 批量解密
     */
    @Override
    public Map<KeyType, Map<String, String>> decrypt(Set<RawKey> encryptInfos) throws DecryptFailException {
        // The cap of 100 applies to the raw set size, before blank keys and null types are
        // dropped.
        if (encryptInfos.size() > 100) {
            throw new IllegalArgumentException("client batchDecrypt param is larger than 100");
        }
        Map<KeyType, Map<String, String>> map = Maps.newHashMapWithExpectedSize(encryptInfos.size());
        // Fills map with values that are not encrypted, each mapped to itself, and returns only
        // the encrypted keys that still need the service.
        Set<RawKey> newKeys = getEncryptSet(map, encryptInfos);
        // When nothing is encrypted the service is never called, so a set of only plain values
        // comes back as value-to-value maps with no RPC.
        if (newKeys.size() == 0) {
            return map;
        }

        Map<KeyType, Map<String, String>> serviceMap = getServiceMap(newKeys);
        for (Map.Entry<KeyType, Map<String, String>> entry : serviceMap.entrySet()) {
            KeyType keyType = entry.getKey();
            Map<String, String> serviceKeyTypeMap = entry.getValue();
            // A type may already hold echoed plain values from getEncryptSet, so service results
            // are added to that map instead of replacing it; with plain "a" and encrypted "x" of
            // one type, the result holds a=a and x mapped to its decryption.
            Map<String, String> decryptMap = map.get(keyType);
            if (decryptMap != null && decryptMap.size() > 0) {
                decryptMap.putAll(serviceKeyTypeMap);
                map.put(keyType, decryptMap);
            } else {
                map.put(keyType, serviceKeyTypeMap);
            }
        }
        return map;
    }

    /**
     * Only RpcException triggers failover; any other exception from a reference reaches the caller
     * unchanged.
     */
    private Map<KeyType, Map<String, String>> getServiceMap(Set<RawKey> newKeys) throws DecryptFailException {
        Map<KeyType, Map<String, String>> serviceMap = Maps.newHashMap();
        try {
            serviceMap = infoDecryptService.decrypt(newKeys);
        } catch (RpcException e) {
            log.error("client decrypt infoDecryptService fail code={" + e.getCode() + "},", e);
            // Each backup is tried only when the one before it threw RpcException and the backup
            // was built in afterPropertiesSet.
            if (infoDecryptSlaveService != null) {
                try {
                    serviceMap = infoDecryptSlaveService.decrypt(newKeys);
                } catch (RpcException se) {
                    log.error("client decrypt infoDecryptSlaveService fail code={" + se.getCode() + "},", se);
                    if (infoDecryptSlaveSlaveService != null) {
                        try {
                            serviceMap = infoDecryptSlaveSlaveService.decrypt(newKeys);
                        } catch (RpcException sse) {
                            log.error("client decrypt infoDecryptSlaveSlaveService fail code={" + sse.getCode() + "},", sse);
                            // Raised, as in the else branches below, once every reference there is has failed.
                            throw new DecryptFailException("no provider service!");
                        }
                    } else {
                        throw new DecryptFailException("no provider service!");
                    }
                }
            } else {
                throw new DecryptFailException("no provider service!");
            }
        }
        return serviceMap;
    }

    private Set<RawKey> getEncryptSet(Map<KeyType, Map<String, String>> map, Set<RawKey> encryptInfos) throws DecryptFailException {
        Set<RawKey> newKeys = Sets.newHashSet();
        for (RawKey rawKey : encryptInfos) {
            String key = rawKey.getKey();
            KeyType type = rawKey.getType();
            // Blank keys and null types are left out of the result, which also keeps isEncrypted
            // from rejecting them.
            if (StringUtils.isBlank(key) || type == null) {
                continue;
            }
            // Classification is done locally through KeyType, with no RPC.
            if (!isEncrypted(key, type)) {
                Map<String, String> stringMap = map.get(type);
                if (stringMap == null) {
                    stringMap = Maps.newHashMap();
                }
                // A value that is not encrypted is returned as its own decryption.
                stringMap.put(key, key);
                map.put(type, stringMap);
            } else {
                newKeys.add(rawKey);
            }
        }
        return newKeys;
    }

    /**
     * 单个解密
     */
    @Override
    public String decrypt(String encryptInfo, KeyType keyType) throws DecryptFailException {
        if (keyType == null) {
            throw new IllegalArgumentException("KeyType is not null");
        }
        // Null input yields null and whitespace-only input yields an empty string, both without
        // reaching the service.
        if (encryptInfo == null) {
            return null;
        }
        if (encryptInfo.trim().equals("")) {
            return "";
        }

        Set<RawKey> keys = Sets.newHashSetWithExpectedSize(1);
        keys.add(new RawKey(keyType, encryptInfo));
        // Goes through the batch path, so a plain value comes back unchanged with no RPC; a
        // missing type entry means no result at all came back for this type.
        Map<String, String> decryptMap = decrypt(keys).get(keyType);
        if (decryptMap == null) {
            throw new DecryptFailException("no decrypt result for " + encryptInfo);
        }
        // Can still be null if the map for this type lacks this exact value.
        return decryptMap.get(encryptInfo);

    }

    /**
     * 批量脱敏，不会调用解密服务
     */
    @Override
    public Map<KeyType, Map<String, String>> mask(Set<RawKey> encryptInfos) {
        // Unlike the other batch methods, null or empty input returns null rather than an empty
        // map or an error.
        if (encryptInfos == null || encryptInfos.size() == 0) {
            return null;
        }
        if (encryptInfos.size() > 100) {
            throw new IllegalArgumentException("batchMask param is larger than 100");
        }
        try {
            Map<KeyType, Map<String, String>> map = Maps.newHashMapWithExpectedSize(encryptInfos.size());
            for (RawKey rawKey : encryptInfos) {
                String key = rawKey.getKey();
                KeyType type = rawKey.getType();
                if (StringUtils.isBlank(key) || type == null) {
                    continue;
                }
                Map<String, String> stringMap = map.get(type);
                if (stringMap == null) {
                    stringMap = Maps.newHashMap();
                }
                // Each value goes through the single-value overload; its null and blank checks
                // pass here because blank keys were already skipped.
                stringMap.put(key, mask(key, type));
                map.put(type, stringMap);
            }

            return map;
        } catch (Exception e) {
            log.error("client batchMask fail", e);
            throw new RuntimeException("client batchMask fail", e);
        }
    }

    /**
     * 单个脱敏，不会调用解密服务
     */
    @Override
    public String mask(String encryptInfo, KeyType keyType) {
        if (keyType == null) {
            throw new IllegalArgumentException("KeyType is not null");
        }
        if (encryptInfo == null) {
            return null;
        }
        if (encryptInfo.trim().equals("")) {
            return "";
        }
        try {
            // The shown form comes wholly from the key type; the value is not checked for being
            // encrypted first.
            return keyType.getShowName(encryptInfo);
        } catch (Exception e) {
            log.error("client mask fail", e);
            throw new RuntimeException("client mask fail", e);
        }
    }


    /**
     * 批量判断是否加密
     */
    @Override
    public Map<KeyType, Map<String, Boolean>> isEncrypted(final Set<RawKey> encryptInfos) throws DecryptFailException {

        // Same 100-entry cap as batch decrypt; results are grouped by key type with one flag per
        // value.
        if (encryptInfos.size() > 100) {
            throw new IllegalArgumentException("client batchIsEncrypted param is larger than 100");
        }
        Map<KeyType, Map<String, Boolean>> map = Maps.newHashMapWithExpectedSize(encryptInfos.size());
        for (RawKey rawKey : encryptInfos) {
            String key = rawKey.getKey();
            KeyType type = rawKey.getType();
            // Skipping blank keys here avoids the IllegalArgumentException the single-value
            // overload raises for them.
            if (StringUtils.isBlank(key) || type == null) {
                continue;
            }
            Map<String, Boolean> stringMap = map.get(type);
            if (stringMap == null) {
                stringMap = Maps.newHashMap();
            }
            stringMap.put(key, isEncrypted(key, type));
            map.put(type, stringMap);
        }

        return map;
    }


    /**
     * 单个判断是否加密
     */
    @Override
    public boolean isEncrypted(final String encryptInfo, final KeyType keyType) throws DecryptFailException {
        // Unlike decrypt and mask, null or blank input is rejected here instead of passed through.
        if (keyType == null) {
            throw new IllegalArgumentException("KeyType is not null");
        }

        if (encryptInfo == null) {
            throw new IllegalArgumentException("info is not null");
        }
        if (encryptInfo.trim().equals("")) {
            throw new IllegalArgumentException("info is not ''");
        }

        return keyType.encrypted(encryptInfo);
    }

    @PreDestroy
    public void destroy() throws Exception {
        // The primary reference is always built by the constructors, so it needs no null check.
        idReferenceConfig.destroy();
        // slave references exist only outside BETA/DEV
        if (idReferenceSlaveConfig != null) {
            idReferenceSlaveConfig.destroy();
        }
        if (idReferenceSlaveSlaveConfig != null) {
            idReferenceSlaveSlaveConfig.destroy();
        }
    }

    public void afterPropertiesSet() {
        // Public, but already run by both constructors; the primary reference uses the
        // environment's own registry address.
        idReferenceConfig = ReferenceConfigBuilder.getReferenceConfigBuilder("tc_core_info", environment.zkAddress,
                InfoDecryptService.class).withDubboGroup(group).build();
        infoDecryptService = idReferenceConfig.get();
        // Fails fast with a NullPointerException if the reference yields no proxy.
        Preconditions.checkNotNull(infoDecryptService);

        // BETA and DEV get no backups, so calls there fail as soon as the primary throws
        // RpcException.
        if (environment != Environment.BETA && environment != Environment.DEV) {
            Environment slaveEnvironment = null;
            Environment slaveSlaveEnvironment = null;
            // Each of these three environments falls back to the other two, CN8 before CN6 and
            // CN1; for example, CN6 falls back to CN8, then CN1. Any other environment leaves both
            // backups null.
            if (environment == Environment.CN8) {
                slaveEnvironment = Environment.CN6;
                slaveSlaveEnvironment = Environment.CN1;
            } else if (environment == Environment.CN6) {
                slaveEnvironment = Environment.CN8;
                slaveSlaveEnvironment = Environment.CN1;
            } else if (environment == Environment.CN1) {
                slaveEnvironment = Environment.CN8;
                slaveSlaveEnvironment = Environment.CN6;
            }

            // Backups use the same service name and group as the primary and differ only in
            // registry address.
            if (slaveEnvironment != null) {
                idReferenceSlaveConfig = ReferenceConfigBuilder.getReferenceConfigBuilder("tc_core_info", slaveEnvironment.zkAddress,
                        InfoDecryptService.class).withDubboGroup(group).build();
                infoDecryptSlaveService = idReferenceSlaveConfig.get();
                Preconditions.checkNotNull(infoDecryptSlaveService);
            }

            if (slaveSlaveEnvironment != null) {
                idReferenceSlaveSlaveConfig = ReferenceConfigBuilder.getReferenceConfigBuilder("tc_core_info", slaveSlaveEnvironment.zkAddress,
                        InfoDecryptService.class).withDubboGroup(group).build();
                infoDecryptSlaveSlaveService = idReferenceSlaveSlaveConfig.get();
                Preconditions.checkNotNull(infoDecryptSlaveSlaveService);
            }
        }
    }
}
