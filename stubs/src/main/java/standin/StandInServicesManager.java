/*
 * Stand-in server part: the service registry, one provider per service interface. A disabled
 * plug-in's services are removed with it.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/** The service registry. */
public final class StandInServicesManager implements ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }

    @Override
    public void unregister(Class<?> service) {
        providers.remove(service);
    }

    /** Removes every service the plug-in registered. */
    void unregisterAll(Plugin plugin) {
        providers.values().removeIf(r -> r.getPlugin() == plugin);
    }
}
