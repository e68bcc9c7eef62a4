/*
 * Stand-in for the Bukkit API type ServicesManager: the registry of service implementations by
 * interface, such as the economy. Not the real server's code.
 */
package org.bukkit.plugin;

/** The service registry. */
public interface ServicesManager {

    /** Registers {@code provider} for {@code service}; the latest registration wins. */
    <T> void register(Class<T> service, T provider, Plugin plugin);

    /** The registration for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** Removes the service's registration. */
    void unregister(Class<?> service);
}
