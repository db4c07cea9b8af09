/*
 * Boots the plugin: load writes the default config, enable creates the pack folder and builds the
 * manager that zips and serves packs, and disable stops its HTTP server.
 */
package main;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PackMaster extends JavaPlugin {
    private ResourcePackManager resourcePackManager;

    @Override
    public void onLoad() {
        saveDefaultConfig();
    }

    @Override
    public void onEnable() {
        File resourcePacksFolder = new File(getDataFolder(), "resourcepacks");
        if (!resourcePacksFolder.exists()) {
            resourcePacksFolder.mkdirs();
            getLogger().info("Created resourcepacks folder: " + resourcePacksFolder.getPath());
        }

        this.resourcePackManager = new ResourcePackManager(this);

        // Runs 20 ticks later (one second at the normal rate); the manager only starts handling
        // resource pack status events once this registers it.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            resourcePackManager.sendResourcePack();
            Bukkit.getPluginManager().registerEvents(resourcePackManager, this);
        }, 20L);

        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(resourcePackManager), this);
    }

    @Override
    public void onDisable() {
        resourcePackManager.stopHttpServer();
    }
}
