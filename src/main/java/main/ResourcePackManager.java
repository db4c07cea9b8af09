/*
 * Merges the resource packs found under the data folder's resourcepacks directory into one
 * output/pack.zip, serves that file over the JDK's built-in HTTP server, and hands players its URL
 * with the zip's SHA-1 so the client can check the download. The constructor runs the steps in the
 * order they depend on: folders, then the zip and hash, then the server that sets the URL, then
 * the two command bindings. Sending needs both the hash and the URL, so a failed build or a failed
 * bind leaves sendResourcePack refusing. It also listens for players' pack responses and may kick
 * those who decline.
 */
package main;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ResourcePackManager implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    /**
     * Captured once here; only the server address and port come from it, while other settings are
     * read from plugin.getConfig() when needed.
     */
    private FileConfiguration config;
    /**
     * SHA-1 of the last zip built; null until a build succeeds, and left unchanged by a reload
     * that finds no packs, so the previous pack.zip keeps being served.
     */
    private byte[] combinedResourcePackHash;
    private List<Path> resourcePackPaths;
    private String resourcePackUrl;
    private HttpServer httpServer;

    public ResourcePackManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        setupResourcePackFolder();
        combineAndZipResourcePacks();
        setupHttpServer();
        plugin.getCommand("reloadpack").setExecutor(this);
        plugin.getCommand("assignpack").setExecutor(this);
    }
    public void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }
    public JavaPlugin getPlugin() {
        return this.plugin;
    }

    private void setupResourcePackFolder() {
        Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
        Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");

        try {
            Files.createDirectories(resourcePacksFolder);
            Files.createDirectories(outputFolder);
            plugin.getLogger().info("Resource packs folder created at: " + resourcePacksFolder);
            plugin.getLogger().info("Output folder created at: " + outputFolder);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not create folders: " + e.getMessage());
        }
    }

    private void setupHttpServer() {
        String ip = config.getString("server.ip", "127.0.0.1");
        int port = config.getInt("server.pack-port", 8163);

        try {
            httpServer = HttpServer.create(new InetSocketAddress(ip, port), 0);
            httpServer.createContext("/pack.zip", exchange -> {
                // The file is read fresh on every request, so a zip rebuilt by reloadpack is
                // served without a restart; the length header is the exact byte count.
                byte[] response = Files.readAllBytes(Paths.get(plugin.getDataFolder().getPath(), "output", "pack.zip"));
                exchange.sendResponseHeaders(200, response.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response);
                }
            });
            // A null executor makes the server handle requests on its own dispatcher thread, one
            // at a time, away from the game thread.
            httpServer.setExecutor(null);
            httpServer.start();
            resourcePackUrl = "http://" + ip + ":" + port + "/pack.zip";
            plugin.getLogger().info("Resource pack server started at: " + resourcePackUrl);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not start resource pack server: " + e.getMessage());
        }
    }

    private void combineAndZipResourcePacks() {
        try {
            Path resourcePacksFolder = Paths.get(plugin.getDataFolder().getPath(), "resourcepacks");
            Path outputFolder = Paths.get(plugin.getDataFolder().getPath(), "output");

            // A pack is any directory (up to one level deep) that holds a pack.mcmeta
            try (Stream<Path> walk = Files.walk(resourcePacksFolder, 2)) {
                // Each match contributes its parent directory; a pack.mcmeta placed directly in
                // resourcepacks makes that folder itself one of the paths.
                resourcePackPaths = walk
                    .filter(path -> path.getFileName().toString().equals("pack.mcmeta"))
                    .map(Path::getParent)
                    .collect(Collectors.toList());
            }

            plugin.getLogger().info("Found " + resourcePackPaths.size() + " resource packs");

            if (!resourcePackPaths.isEmpty()) {
                Path zipPath = outputFolder.resolve("pack.zip");
                // Written beside pack.zip and moved over it, so no download reads a half-written zip.
                Path tempPath = outputFolder.resolve("pack.zip.tmp");
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempPath.toFile()))) {
                    // Files from all packs go into one zip; when two packs hold the same relative
                    // path, putNextEntry throws a duplicate-entry ZipException for the later one,
                    // which is logged and skipped, so the first pack walked wins.
                    for (Path packPath : resourcePackPaths) {
                        try (Stream<Path> files = Files.walk(packPath)) {
                            files
                                .filter(path -> !Files.isDirectory(path))
                                .forEach(path -> {
                                    try {
                                        // Names are relative to the pack root with forward
                                        // slashes, e.g. assets\minecraft\sounds.json on Windows
                                        // becomes assets/minecraft/sounds.json, so pack.mcmeta
                                        // lands at the zip root.
                                        String entryName = packPath.relativize(path).toString().replace('\\', '/');
                                        ZipEntry entry = new ZipEntry(entryName);
                                        zos.putNextEntry(entry);
                                        Files.copy(path, zos);
                                        zos.closeEntry();
                                    } catch (IOException e) {
                                        plugin.getLogger().severe("Error adding file to zip: " + e.getMessage());
                                    }
                                });
                        }
                    }
                }
                Files.move(tempPath, zipPath, StandardCopyOption.ATOMIC_MOVE);
                // Hashed from the file after the move, so the hash matches exactly the bytes the
                // handler serves.
                combinedResourcePackHash = generateSHA1Hash(Files.readAllBytes(zipPath));
                String hashHex = bytesToHex(combinedResourcePackHash);
                plugin.getLogger().info("Combined resource pack hash: " + hashHex);
            } else {
                plugin.getLogger().warning("No resource packs with pack.mcmeta found in resourcepacks folder");
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Error combining resource packs: " + e.getMessage());
        }
    }

    /**
     * Both commands need packmaster.admin; reloadpack only rebuilds the zip and hash, so players
     * get the new pack only after assignpack or on their next join.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("packmaster.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        switch (command.getName().toLowerCase()) {
            case "reloadpack":
                combineAndZipResourcePacks();
                sender.sendMessage(ChatColor.GREEN + "Resource packs reloaded successfully.");
                return true;
            case "assignpack":
                sendResourcePack();
                sender.sendMessage(ChatColor.GREEN + "Resource pack sent to all players.");
                return true;
            default:
                // Returning false makes Bukkit show the command's usage message.
                return false;
        }
    }

    public void sendResourcePack() {
        // Both values are needed: the URL tells clients where to download and the hash lets them
        // check the file.
        if (combinedResourcePackHash != null && resourcePackUrl != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                sendResourcePackToPlayer(player);
            }
        } else {
            plugin.getLogger().warning("No resource pack available to send.");
        }
    }

    public void sendResourcePackToPlayer(Player player) {
        // Any exception from the send is logged, so one player's failure does not stop the loop in
        // sendResourcePack.
        try {
            player.setResourcePack(resourcePackUrl, combinedResourcePackHash);
            plugin.getLogger().info("Resource pack sent to " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to send resource pack to " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        plugin.getLogger().info("Received resource pack status from " + player.getName());

        // Only a decline has consequences; other statuses, such as a failed download, fall to
        // default and are only logged above.
        switch (event.getStatus()) {
            case DECLINED:
                plugin.getLogger().info(player.getName() + " declined the resource pack");
                // Kicks by default; setting resourcepack.kick-on-decline to false lets declining
                // players stay.
                if (plugin.getConfig().getBoolean("resourcepack.kick-on-decline", true)) {
                    player.kickPlayer("You must accept the resource pack to play on this server.");
                }
                break;
            case SUCCESSFULLY_LOADED:
                plugin.getLogger().info(player.getName() + " accepted the resource pack");
                break;
            default:
                break;
        }
    }

    private static String bytesToHex(byte[] hash) {
        // Two hex digits per byte: 0xff & b turns a negative byte such as -1 into 255 ("ff"), and
        // a value below 16 such as 10 gives "a", padded to "0a"; a 20-byte SHA-1 gives 40
        // characters.
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    private byte[] generateSHA1Hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            plugin.getLogger().severe("Could not generate SHA-1 hash: " + e.getMessage());
            // A null return leaves the hash unset, which makes sendResourcePack refuse to send.
            return null;
        }
    }

    public byte[] getCombinedResourcePackHash() {
        return combinedResourcePackHash;
    }

    public List<Path> getResourcePackPaths() {
        return resourcePackPaths;
    }
}
