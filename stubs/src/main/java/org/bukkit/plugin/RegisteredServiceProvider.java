/*
 * Stand-in for the Bukkit API type RegisteredServiceProvider: one registered implementation of a
 * service interface. Not the real server's code.
 */
package org.bukkit.plugin;

/** A registered service implementation. */
public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    /** {@code provider} implements {@code service} for {@code plugin} (null: the server). */
    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    /** The service interface. */
    public Class<T> getService() {
        return service;
    }

    /** The implementation. */
    public T getProvider() {
        return provider;
    }

    /** The plug-in that registered it; null when the server did. */
    public Plugin getPlugin() {
        return plugin;
    }
}
