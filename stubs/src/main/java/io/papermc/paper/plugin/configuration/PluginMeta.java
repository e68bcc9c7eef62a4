/*
 * Stand-in for the Paper API type PluginMeta: a plug-in's declared name and version (from
 * plugin.yml). Not the real server's code.
 */
package io.papermc.paper.plugin.configuration;

/** A plug-in's declared data. */
public interface PluginMeta {

    /** The plug-in's name. */
    String getName();

    /** The plug-in's version. */
    String getVersion();
}
