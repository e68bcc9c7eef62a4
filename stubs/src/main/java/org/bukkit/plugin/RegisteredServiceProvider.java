/*
 * Stand-in for the Bukkit API type RegisteredServiceProvider: one registered implementation of a
 * service interface. Not the real server's code.
 */
package org.bukkit.plugin;

/** A registered service implementation. */
public final class RegisteredServiceProvider<T> {

    private final T provider;
    private final Plugin plugin;

    /** {@code provider} implements the service for {@code plugin} (null: the server). */
    public RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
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
