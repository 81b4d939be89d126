package com.vallalia.tc.core.info.client.decrypt;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts a real ZooKeeper server in this JVM, on a free loopback port, and points every
 * environment's zk.* property at it before Environment is first used.
 */
final class TestRegistry {
    static final String ZK_ADDRESS = startZooKeeper();

    static {
        for (String name : new String[] {"BETA", "DEV", "CN8", "CN6", "CN1"}) {
            System.setProperty("zk." + name, ZK_ADDRESS);
        }
    }

    private TestRegistry() {
    }

    static void init() {
        // Loading the class starts the server and sets the properties.
    }

    private static String startZooKeeper() {
        try {
            File dir = Files.createTempDirectory("zk").toFile();
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            factory.startup(server);
            return "127.0.0.1:" + factory.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start ZooKeeper", e);
        }
    }
}
