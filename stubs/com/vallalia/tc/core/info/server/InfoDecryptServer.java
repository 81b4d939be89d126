package com.vallalia.tc.core.info.server;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.vallalia.tc.core.info.api.InfoDecryptService;
import com.vallalia.tc.core.info.api.KeyType;
import com.vallalia.tc.core.info.api.RawKey;
import com.vallalia.tc.core.info.exception.DecryptFailException;

import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the remote encrypted-info service, which cannot be had here. It decrypts the Base64
 * part after '$' with AES/ECB/PKCS5Padding under the 16-byte key of the system property info.key.
 */
public class InfoDecryptServer implements InfoDecryptService {
    private static Logger log = LoggerFactory.getLogger(InfoDecryptServer.class);

    private SecretKeySpec secretKey;

    public InfoDecryptServer(String key) {
        this.secretKey = new SecretKeySpec(key.getBytes(Charsets.UTF_8), "AES");
    }

    @Override
    public Map<KeyType, Map<String, String>> decrypt(Set<RawKey> keys) throws DecryptFailException {
        Map<KeyType, Map<String, String>> map = Maps.newHashMap();
        for (RawKey rawKey : keys) {
            String info = rawKey.getKey();
            String plain;
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] cipherText = Base64.getDecoder().decode(info.substring(info.indexOf('$') + 1));
                plain = new String(cipher.doFinal(cipherText), Charsets.UTF_8);
            } catch (Exception e) {
                log.error("server decrypt fail info={" + info + "}", e);
                throw new DecryptFailException("cannot decrypt " + info);
            }
            Map<String, String> stringMap = map.get(rawKey.getType());
            if (stringMap == null) {
                stringMap = Maps.newHashMap();
            }
            stringMap.put(info, plain);
            map.put(rawKey.getType(), stringMap);
        }
        return map;
    }

    /**
     * Exports the service to the zookeeper registry at zkAddress; port -1 takes a free one, group
     * may be null. scope=remote keeps a client in this JVM going through the registry.
     */
    public static ServiceConfig<InfoDecryptService> export(String zkAddress, int port, String group) {
        ApplicationConfig application = new ApplicationConfig("tc_core_info_server");
        application.setQosEnable(false);
        ServiceConfig<InfoDecryptService> service = new ServiceConfig<InfoDecryptService>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig("zookeeper://" + zkAddress));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        // Binds to this machine's interface address alone, not to every address.
        protocol.setHost(NetUtils.getLocalHost());
        service.setProtocol(protocol);
        service.setInterface(InfoDecryptService.class);
        service.setRef(new InfoDecryptServer(System.getProperty("info.key")));
        service.setGroup(group);
        service.setScope("remote");
        service.export();
        return service;
    }

    /**
     * Arguments: the ZooKeeper address, the port, and optionally a Dubbo group.
     */
    public static void main(String[] args) throws InterruptedException {
        export(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("InfoDecryptServer exported on port " + args[1] + " to zookeeper " + args[0]);
        Thread.currentThread().join();
    }
}
