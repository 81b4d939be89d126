package com.vallalia.tc.core.info.client.decrypt;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts two real ZooKeeper servers in this JVM, on free loopback ports, and points the zk.*
 * properties at them before Environment is first used: BETA, DEV and CN6 at the one where tests
 * export the service, CN8 and CN1 at one that never has a provider.
 */
final class TestRegistry {
    /**
     * Static initializers run in textual order, so both servers are up before the static block
     * sets the properties.
     */
    static final String PROVIDER_ZK = startZooKeeper();
    static final String EMPTY_ZK = startZooKeeper();

    static {
        System.setProperty("zk.BETA", PROVIDER_ZK);
        System.setProperty("zk.DEV", PROVIDER_ZK);
        System.setProperty("zk.CN6", PROVIDER_ZK);
        System.setProperty("zk.CN8", EMPTY_ZK);
        System.setProperty("zk.CN1", EMPTY_ZK);
        // Sixteen ASCII characters give the 16-byte AES key that the exported service reads.
        System.setProperty("info.key", "0123456789abcdef");
    }

    private TestRegistry() {
    }

    static void init() {
        // Loading the class starts the server and sets the properties.
    }

    private static String startZooKeeper() {
        try {
            File dir = Files.createTempDirectory("zk").toFile();
            // Snapshots and transaction log share one temp directory. The tick time is 2000 ms.
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            // Port 0 lets the system pick a free port. 100 caps the client connections.
            ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            factory.startup(server);
            // getLocalPort returns the port that was actually bound.
            return "127.0.0.1:" + factory.getLocalPort();
        } catch (Exception e) {
            // Thrown during class initialization, this surfaces as ExceptionInInitializerError in
            // the first test, and later uses of the class fail with NoClassDefFoundError.
            throw new IllegalStateException("cannot start ZooKeeper", e);
        }
    }
}
