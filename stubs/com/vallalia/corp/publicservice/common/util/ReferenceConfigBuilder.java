package com.vallalia.corp.publicservice.common.util;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;

/**
 * Stand-in for the company's common library, which cannot be had here. Builds a real Dubbo
 * reference to a service through a zookeeper registry, with check=false, so that a reference can
 * be built while the registry has no provider.
 */
public class ReferenceConfigBuilder<T> {
    private String application;
    private String zkAddress;
    private Class<T> interfaceClass;
    private String group;

    private ReferenceConfigBuilder(String application, String zkAddress, Class<T> interfaceClass) {
        this.application = application;
        this.zkAddress = zkAddress;
        this.interfaceClass = interfaceClass;
    }

    public static <T> ReferenceConfigBuilder<T> getReferenceConfigBuilder(String application, String zkAddress,
            Class<T> interfaceClass) {
        return new ReferenceConfigBuilder<T>(application, zkAddress, interfaceClass);
    }

    public ReferenceConfigBuilder<T> withDubboGroup(String group) {
        this.group = group;
        return this;
    }

    public ReferenceConfig<T> build() {
        ApplicationConfig applicationConfig = new ApplicationConfig(application);
        applicationConfig.setQosEnable(false);
        ReferenceConfig<T> referenceConfig = new ReferenceConfig<T>();
        referenceConfig.setApplication(applicationConfig);
        referenceConfig.setRegistry(new RegistryConfig("zookeeper://" + zkAddress));
        referenceConfig.setInterface(interfaceClass);
        referenceConfig.setGroup(group);
        referenceConfig.setCheck(false);
        return referenceConfig;
    }
}
