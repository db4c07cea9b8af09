package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackMasterTest {
    /**
     * Each new test instance takes the next number, so the first gets 18170 and the next 18171,
     * and no two tests configure the same pack port.
     */
    private static int nextPort = 18170;
    @TempDir
    Path folder;
    private Server server;
    private PackMaster plugin;
    private final int port = nextPort++;

    @BeforeEach
    void setUp() throws Exception {
        // The constructor also sets Bukkit.server, so player() looks up this test's players, and
        // the temporary folder serves as the plugins folder.
        server = new Server(folder.toFile());
        pack("a");
        config("");
    }

    /**
     * The plug-in's data folder is the plugins folder plus the name from plugin.yml, so these
     * paths hold only while that name is PackMaster.
     */
    private Path data(String path) {
        return folder.resolve("PackMaster").resolve(path);
    }

    /**
     * keys is raw YAML appended after the port setting, so it must start at top level and end in a
     * newline.
     */
    private void config(String keys) throws Exception {
        Files.writeString(data("config.yml"), "server:\n  pack-port: " + port + "\n" + keys);
    }

    /**
     * Builds a minimal pack, so pack("b") appears in the zip as assets/b.txt; tests delete
     * pack.mcmeta to make a folder stop counting as a pack.
     */
    private void pack(String name) throws Exception {
        Files.createDirectories(data("resourcepacks/" + name + "/assets"));
        Files.writeString(data("resourcepacks/" + name + "/pack.mcmeta"), "{}");
        Files.writeString(data("resourcepacks/" + name + "/assets/" + name + ".txt"), name);
    }

    private void enable() throws Exception {
        // Each call reads plugin.yml, builds a fresh PackMaster and runs onLoad then onEnable,
        // which the re-enable test relies on.
        plugin = (PackMaster) server.load(getClass().getClassLoader());
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * The stub's sendMessage prints to System.out, so replies are captured here, and the finally
     * block restores the console even when handle throws.
     */
    private String run(String line) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            server.handle(line);
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    private Player player(String name) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Needs PackMaster's private field to keep the name resourcePackManager; the no-packs test
     * expects null here before any build.
     */
    private byte[] heldHash() throws Exception {
        Field manager = PackMaster.class.getDeclaredField("resourcePackManager");
        manager.setAccessible(true);
        return ((ResourcePackManager) manager.get(plugin)).getCombinedResourcePackHash();
    }

    private byte[] zip() throws Exception {
        return Files.readAllBytes(data("output/pack.zip"));
    }

    private List<String> entries() throws Exception {
        try (ZipFile zip = new ZipFile(data("output/pack.zip").toFile())) {
            return zip.stream().map(ZipEntry::getName).sorted().toList();
        }
    }

    /**
     * Throws IOException when nothing listens on the port, as the disable test expects.
     */
    private byte[] download() throws Exception {
        return URI.create("http://127.0.0.1:" + port + "/pack.zip").toURL().openStream().readAllBytes();
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    @Test
    void startWritesConfigAndMergesPacks() throws Exception {
        Files.delete(data("config.yml"));
        pack("b");
        enable();
        assertTrue(Files.isRegularFile(data("config.yml")));
        assertEquals(List.of("assets/a.txt", "assets/b.txt", "pack.mcmeta"), entries());
        assertArrayEquals(sha1(zip()), heldHash());
    }

    @Test
    void servesTheZipUntilDisabledAndAgainOnEnable() throws Exception {
        enable();
        assertArrayEquals(zip(), download());
        // onDisable is called on the instance directly, and enable() then loads a second instance
        // on the same port.
        plugin.onDisable();
        assertThrows(IOException.class, this::download);
        enable();
        assertArrayEquals(zip(), download());
    }

    @Test
    void sendsToPlayersOnlineAndHandlesStatusOnlyAfterTwentyTicks() throws Exception {
        run("join Bob");
        enable();
        // Bob joined before enable, so no join handler saw him; after 19 ticks a DECLINED answer
        // is ignored and nothing is offered, while the 20th tick brings the offer and lets the
        // next DECLINED kick him.
        ticks(19);
        run("status Bob DECLINED");
        assertNull(player("Bob").offeredUrl);
        ticks(1);
        assertNotNull(player("Bob").offeredUrl);
        run("status Bob DECLINED");
        assertNull(player("Bob"));
    }

    @Test
    void joinOffersUrlAndHash() throws Exception {
        enable();
        run("join Alice");
        assertEquals("http://127.0.0.1:" + port + "/pack.zip", player("Alice").offeredUrl);
        assertArrayEquals(sha1(zip()), player("Alice").offeredHash);
    }

    @Test
    void reloadpackRebuildsZipAndHash() throws Exception {
        enable();
        pack("b");
        // Success is recognised only by the green colour code in the reply.
        assertTrue(run("reloadpack").contains(ChatColor.GREEN.toString()));
        assertTrue(entries().contains("assets/b.txt"));
        assertArrayEquals(sha1(zip()), heldHash());
        assertArrayEquals(zip(), download());
    }

    @Test
    void assignpackOffersEveryOnlinePlayer() throws Exception {
        run("join Alice");
        run("join Bob");
        enable();
        // No tick has run and both players joined before enable, so their offers can only come
        // from assignpack.
        assertTrue(run("assignpack").contains(ChatColor.GREEN.toString()));
        assertArrayEquals(heldHash(), player("Alice").offeredHash);
        assertArrayEquals(heldHash(), player("Bob").offeredHash);
    }

    @Test
    void declinedKicksAndLoadedDoesNot() throws Exception {
        enable();
        // Status answers count only after twenty ticks.
        ticks(20);
        run("join Alice");
        run("join Bob");
        run("status Alice DECLINED");
        run("status Bob SUCCESSFULLY_LOADED");
        assertNull(player("Alice"));
        assertNotNull(player("Bob"));
    }

    @Test
    void playersWhoAreNotOpAreRefused() throws Exception {
        run("join Eve");
        enable();
        pack("b");
        // Eve joined without the op word, so the stub Player denies every permission.
        String refusal = ChatColor.RED + "You do not have permission";
        assertTrue(run("as Eve reloadpack").contains(refusal));
        assertTrue(run("as Eve assignpack").contains(refusal));
        // Pack b was added after the first build, so its absence shows reloadpack did not run.
        assertFalse(entries().contains("assets/b.txt"));
        assertNull(player("Eve").offeredUrl);
    }

    @Test
    void configTurnsOffSendOnJoinAndKickOnDecline() throws Exception {
        config("resourcepack:\n  auto-send: false\n  kick-on-decline: false\n");
        enable();
        ticks(20);
        run("join Alice");
        assertNull(player("Alice").offeredUrl);
        run("status Alice DECLINED");
        assertNotNull(player("Alice"));
    }

    @Test
    void withoutPacksNothingIsBuiltOrSentAndAnEarlierBuildStays() throws Exception {
        // Without pack.mcmeta, folder a is not a pack, so nothing can be built or sent.
        Files.delete(data("resourcepacks/a/pack.mcmeta"));
        run("join Alice");
        enable();
        run("assignpack");
        assertFalse(Files.exists(data("output/pack.zip")));
        assertNull(heldHash());
        assertNull(player("Alice").offeredUrl);

        pack("a");
        run("reloadpack");
        byte[] built = zip();
        byte[] hash = heldHash();
        // Removing the only pack again must leave the earlier zip and hash as they were.
        Files.delete(data("resourcepacks/a/pack.mcmeta"));
        run("reloadpack");
        assertArrayEquals(built, zip());
        assertArrayEquals(hash, heldHash());
    }

    @Test
    void packServerOnATakenPortSendsNothing() throws Exception {
        // Holding the port while enabling stops the pack server from binding; closing the socket
        // afterwards does not bring offers back.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress("127.0.0.1", port));
            enable();
        }
        run("join Alice");
        assertNull(player("Alice").offeredUrl);
    }
}
