/*
 * Boots the market when the server enables the plugin. It loads and validates config.yml, loads
 * messages and starts the MarketRuntime, and only then builds the actions, menus and prompts and
 * registers the commands and listeners that use them. A bad config or a failed start disables just
 * this plugin. PlaceholderAPI and the debug command are optional add-ons hooked last, onDisable
 * stops placeholders before the runtime, and reloadSettings applies a new config to the running
 * objects without rebuilding them.
 */
package com.fendavel.market.paper;

import com.fendavel.market.paper.action.MarketActions;
import com.fendavel.market.paper.command.AdminCommand;
import com.fendavel.market.paper.command.MarketCommand;
import com.fendavel.market.paper.config.PluginSettings;
import com.fendavel.market.paper.gui.AnvilPrompt;
import com.fendavel.market.paper.gui.ChatPrompt;
import com.fendavel.market.paper.gui.Icons;
import com.fendavel.market.paper.gui.MenuConfigs;
import com.fendavel.market.paper.gui.MenuListener;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;
import com.fendavel.market.paper.integration.MarketPlaceholderExpansion;
import com.fendavel.market.paper.integration.PlaceholderSnapshots;
import com.fendavel.market.paper.listener.PlayerListener;

import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

/** Entry point and composition root. */
public final class FendavelMarketPlugin extends JavaPlugin {

  private MarketRuntime runtime;
  private Messages messages;
  private PlaceholderSnapshots placeholders;
  private MenuConfigs menuConfigs;

  @Override
  public void onEnable() {
    // Writes the bundled config.yml only when the data folder has none, so getConfig always has a
    // file to read.
    saveDefaultConfig();
    PluginSettings settings;
    try {
      settings = PluginSettings.load(getConfig());
    } catch (PluginSettings.ConfigException e) {
      // An invalid config only disables the market; the server boots normally.
      getLogger().severe(e.getMessage() + " — fix config.yml and restart. The market is disabled.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    messages = new Messages(this);
    // Messages load before the runtime because the runtime is built with them.
    messages.load(settings.defaultLanguage(), settings.useClientLocale());

    runtime = new MarketRuntime(this, settings, messages);
    try {
      runtime.start();
    } catch (Exception e) {
      // A failed bootstrap must not leave the server running half-initialised: the market
      // disables itself, the rest of the server keeps living.
      getLogger().log(Level.SEVERE,
          "Fendavel Market could not start and stays disabled: " + e.getMessage(), e);
      // stop also runs after a failed start, so it has to cope with a runtime that started only
      // partly.
      runtime.stop();
      runtime = null;
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // Menus, commands and listeners are created only after start succeeds, so none of them can
    // reach a runtime that failed.
    menuConfigs = new MenuConfigs(this);
    menuConfigs.load();
    MarketActions actions = new MarketActions(runtime);
    Icons icons = new Icons(this);
    ChatPrompt prompt = new ChatPrompt(this);
    AnvilPrompt anvil = new AnvilPrompt(this);
    Menus menus = new Menus(actions, menuConfigs, icons, prompt, anvil);

    register("market", new MarketCommand(actions, menus));
    register("marketadmin", new AdminCommand(runtime));
    getServer().getPluginManager().registerEvents(new PlayerListener(runtime), this);
    getServer().getPluginManager().registerEvents(
        new MenuListener(prompt, icons, getLogger()), this);
    getServer().getPluginManager().registerEvents(menus.quitListener(), this);
    getServer().getPluginManager().registerEvents(anvil, this);
    registerDebugCommand();

    hookPlaceholderApi(actions);
  }

  /** Soft dependency: the market runs fully without PAPI. */
  private void hookPlaceholderApi(MarketActions actions) {
    if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      return;
    }
    try {
      placeholders = new PlaceholderSnapshots(runtime, actions);
      new MarketPlaceholderExpansion(runtime, placeholders).register();
      // start runs after the expansion is registered, and reloadSettings calls it again.
      placeholders.start();
      getLogger().info("PlaceholderAPI found: %eldrosmarket_...% placeholders registered.");
    } catch (RuntimeException | LinkageError e) {
      placeholders = null;
      getLogger().log(Level.WARNING,
          "Could not register PlaceholderAPI placeholders; the market works without them", e);
    }
  }

  /**
   * Registers the debug command only when its class is on the classpath; its absence is
   * the normal, silent outcome.
   */
  private void registerDebugCommand() {
    try {
      // The class is looked up by name, so the plugin runs without it; when present it must offer
      // a public constructor taking MarketRuntime.
      Command debug = (Command) Class
          .forName("com.fendavel.market.paper.debug.DebugCommand")
          .getConstructor(MarketRuntime.class).newInstance(runtime);
      // "eldrosmarket" is the fallback prefix under which the command is also registered in the
      // server command map.
      getServer().getCommandMap().register("eldrosmarket", debug);
      getLogger().warning("TEST BUILD: /eldrosdebug is available. Do not run this jar on a live server.");
    } catch (ClassNotFoundException expected) {
      // no debug command in this jar
    } catch (ReflectiveOperationException e) {
      getLogger().warning("Could not register the debug command: " + e);
    }
  }

  private void register(String name, TabExecutor executor) {
    PluginCommand command = getCommand(name);
    if (command == null) {
      // Fails when plugin.yml does not declare the command; the same executor also serves as the
      // tab completer.
      throw new IllegalStateException("command '" + name + "' missing from plugin.yml");
    }
    command.setExecutor(executor);
    command.setTabCompleter(executor);
  }

  @Override
  public void onDisable() {
    // Placeholders stop before the runtime they were built on, and each field is cleared so a
    // repeated call does nothing.
    if (placeholders != null) {
      placeholders.stop();
      placeholders = null;
    }
    if (runtime != null) {
      runtime.stop();
      runtime = null;
    }
  }

  /** Reloads config.yml and applies it to the running market. */
  public void reloadSettings() {
    reloadConfig();
    PluginSettings next = PluginSettings.load(getConfig());
    // The check runs before anything is applied, so a rejected reload leaves messages, menus and
    // runtime settings as they were. A ConfigException from load reaches the caller here, unlike
    // in onEnable.
    if (!next.scale().equals(runtime.settings().scale())) {
      throw new IllegalStateException(
          "economy.decimal-places cannot change at runtime (stored amounts depend on it)");
    }
    messages.load(next.defaultLanguage(), next.useClientLocale());
    menuConfigs.load();
    runtime.applySettings(next);
    // Placeholders exist only if PlaceholderAPI was hooked at enable time.
    if (placeholders != null) {
      placeholders.start();
    }
  }
}
