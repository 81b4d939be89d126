package com.vallalia.corp.publicservice.common.bean;

/**
 * Stand-in for the company's common library, which cannot be had here. Each environment's
 * ZooKeeper registry address is read once from the system property zk.NAME (e.g.
 * -Dzk.CN6=127.0.0.1:2182), default 127.0.0.1:2181.
 */
public enum Environment {
    BETA, DEV, CN8, CN6, CN1;

    public final String zkAddress;

    Environment() {
        zkAddress = System.getProperty("zk." + name(), "127.0.0.1:2181");
    }
}
