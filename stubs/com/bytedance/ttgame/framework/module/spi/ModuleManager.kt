// Stand-in for the SDK host's service registry: the host can't be had here.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Gives the first provider that [ServiceLoader] finds for a type, created once and kept.
 */
object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? {
        services[clazz]?.let { return it as T }
        val provider = ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
        return services.putIfAbsent(clazz, provider as Any) as T? ?: provider
    }
}
