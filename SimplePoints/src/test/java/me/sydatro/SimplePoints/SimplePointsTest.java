/*
 * Runs the SimplePoints plugin end to end inside org.bukkit.Server. Each test empties
 * plugins/SimplePoints, starts a server that loads the plugin through plugin.yml on the test class
 * path, then types console and player lines and compares the printed text. A line like "NAME:
 * /LABEL ARGS" brings NAME online the first time it is typed, and that decides who receives
 * notices and auto points. Ticks drive the autosave and auto points, and stopping the server
 * saves, so tests restart it to check what persists in points.dat and config.yml. Two tests call
 * SimplePointsHandler and SimplePointsAPI directly and read the same points back through commands.
 */
package me.sydatro.SimplePoints;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plugin as the stand-in server loads it, through plugin.yml and typed lines. */
class SimplePointsTest
{
    /**
     * Every server started by a test writes into this one buffer, restarts included; type() resets
     * it so each call returns only its own lines.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void startOnEmptyFolder() throws Exception
    {
        // listFiles gives null when the folder does not exist yet, so that case is treated as an
        // empty folder.
        File[] files = new File("plugins/SimplePoints").listFiles();
        for (File file : files == null ? new File[0] : files)
        {
            // Files go first because File.delete cannot remove a directory that still holds files.
            file.delete();
        }
        new File("plugins/SimplePoints").delete();
        start();
    }

    private void start() throws Exception
    {
        // Autoflush pushes each println into the buffer at once.
        server = new Server(new PrintStream(output, true));
        // The test class loader must find plugin.yml, which names the main class and the commands
        // and aliases that dispatch will accept.
        server.load(getClass().getClassLoader());
    }

    private void restartWithConfig(String config) throws Exception
    {
        // Stopping first lets the plugin disable and save before the file is replaced, so the next
        // start reads the config written here.
        server.stop();
        Files.writeString(Paths.get("plugins/SimplePoints/config.yml"), config);
        start();
    }

    /** Types the lines into the server and returns what it printed, colour codes left out. */
    private String type(String... lines)
    {
        output.reset();
        for (String line : lines)
        {
            server.dispatch(line);
        }
        // Drops each section sign and the code character after it, as ChatColor prints them; trim
        // removes the final newline.
        return output.toString().replaceAll("\u00A7.", "").trim();
    }

    private void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            server.tick();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> savedPoints() throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("plugins/SimplePoints/points.dat")))
        {
            // points.dat is a Java-serialized map from holder name to points.
            return (Map<String, Integer>) in.readObject();
        }
    }

    @Test
    void firstEnableCreatesPointsFileAndDefaultConfig() throws Exception
    {
        // A first enable writes an empty map and a config holding the four default keys in this
        // order.
        assertEquals(Map.of(), savedPoints());
        assertEquals(List.of("Enable auto points: false", "Auto points time in minutes: 60", "Auto points amount: 5", "Send message to point receiver: true"),
            Files.readAllLines(Paths.get("plugins/SimplePoints/config.yml")));
    }

    @Test
    void pointsAreAutosavedAndSavedOnStopThenLoadedAgain() throws Exception
    {
        type("points add Alice 4");
        // The autosave first runs on tick 12000, ten minutes at 20 ticks a second, so one tick
        // short leaves the file empty.
        ticks(11999);
        assertEquals(Map.of(), savedPoints());
        ticks(1);
        assertEquals(Map.of("Alice", 4), savedPoints());
        type("points add Bob 2");
        // Bob was added after the autosave, so he is only on disk if stopping the server saves.
        server.stop();
        start();
        assertEquals("[SimplePoints] Alice has 4 points\n[SimplePoints] Bob has 2 points", type("points Alice", "points Bob"));

        // A points.dat cut short by an interrupted save is kept, not overwritten by the next save.
        server.stop();
        // The first 40 bytes of a valid file, so deserializing it fails.
        byte[] cutShort = Arrays.copyOf(Files.readAllBytes(Paths.get("plugins/SimplePoints/points.dat")), 40);
        Files.write(Paths.get("plugins/SimplePoints/points.dat"), cutShort);
        start();
        type("points add Carol 1");
        server.stop();
        // The cut file loaded no points, so only Carol is saved, and the cut bytes were moved
        // aside rather than lost.
        assertEquals(Map.of("Carol", 1), savedPoints());
        assertArrayEquals(cutShort, Files.readAllBytes(Paths.get("plugins/SimplePoints/points.dat.bak")));
    }

    @Test
    void pointsShowsOwnAndOthersPoints()
    {
        // Operator status is what grants permission; Bob and Carol are never op, yet the console
        // can still set Bob's points.
        type("op Alice", "points set Alice 1", "points set Bob 7");
        // No argument shows the sender's own points, and /pts and /simplepoints are aliases; 1
        // gives the singular "point".
        assertEquals("[Alice] You have 1 point\n[Alice] Bob has 7 points\n[Alice] Carol has 0 points\n[SimplePoints] Alice has 1 point",
            type("Alice: /points", "Alice: /pts Bob", "Alice: /simplepoints Carol", "points Alice"));
    }

    @Test
    void playerAddsSubtractsAndSetsOwnPoints()
    {
        // Points may go below zero, and a holder with no entry counts from zero, as Bob's 0 - 2 =
        // -2 shows.
        type("op Alice", "op Bob");
        assertEquals("[Alice] Added 5 points, you now have 5 points\n"
            + "[Alice] Subtracted 6 points, you now have -1 point\n"
            + "[Alice] Subtracted 1 point, you now have -2 points\n"
            + "[Alice] Your points have been set to 9\n"
            + "[Bob] Subtracted 2 points, you now have -2 points\n"
            + "[SimplePoints] Alice has 9 points",
            type("Alice: /points add 5", "Alice: /points sub 6", "Alice: /points subtract 1", "Alice: /points set 9", "Bob: /points sub 2", "points Alice"));
    }

    @Test
    void pointsOfAnotherChangeAndAnOnlineReceiverIsTold() throws Exception
    {
        // Bob types a line only to come online; Carol never does, so she is told nothing.
        type("op Alice", "Bob: /pts");
        // Alice adding to herself gets no "has given you" line, so a sender who is the target
        // receives no receiver notice.
        assertEquals("[Alice] Added 3 points to Bob, they now have 3 points\n"
            + "[Bob] Alice has given you 3 points, you now have 3 points\n"
            + "[Alice] Subtracted 2 points from Carol, they now have -2 points\n"
            + "[Alice] Added 1 point to Alice, they now have 1 point\n"
            + "[Alice] Bob's points have been set to 4\n"
            + "[Bob] Alice has set your points to 4\n"
            + "[SimplePoints] Added 2 points to Bob, they now have 6 points\n"
            + "[Bob] Console has given you 2 points, you now have 6 points\n"
            + "[SimplePoints] Subtracted 1 point from Bob, they now have 5 points\n"
            + "[Bob] Console has subtracted 1 point from you, you now have 5 points\n"
            + "[SimplePoints] Carol's points have been set to 8",
            type("Alice: /points add Bob 3", "Alice: /points sub Carol 2", "Alice: /points add Alice 1", "Alice: /points set Bob 4",
                "points add Bob 2", "points sub Bob 1", "points set Carol 8"));
        // Bob's 5 points survive the restart through the save on stop.
        restartWithConfig("Send message to point receiver: false\n");
        type("Bob: /pts");
        // With the notice turned off, Bob is online again yet receives nothing.
        assertEquals("[SimplePoints] Added 1 point to Bob, they now have 6 points", type("points add Bob 1"));
    }

    @Test
    void removeDropsANameFromTheList()
    {
        type("op Alice", "points set Bob 3", "points set Carol 4");
        // Remove deletes the entry rather than zeroing it, so after both removals the leaderboard
        // has no rows.
        assertEquals("[Alice] Bob has been removed from the list\n[Alice] Could not find Bob in the list\n"
            + "[SimplePoints] Carol has been removed from the list\n[SimplePoints] Could not find Carol in the list\n"
            + "[SimplePoints] The leaderboards are empty",
            type("Alice: /points remove Bob", "Alice: /points remove Bob", "points remove Carol", "points remove Carol", "leaderboard"));
    }

    @Test
    void clearAllWaitsForAPlayerToConfirmButNotForTheConsole()
    {
        type("op Alice", "points set Bob 3");
        // A cancel with nothing pending gives its own reply, and cancelled points stay as they
        // were.
        assertEquals("[Alice] Warning: This will completely clear the points list\n"
            + "[Alice] Type /pts clear all again to confirm\n"
            + "[Alice] If you change your mind, type /pts clear cancel\n"
            + "[Alice] Congratulations, you have cancelled the point clearing\n"
            + "[Alice] You haven't tried to clear the points list yet\n"
            + "[SimplePoints] Bob has 3 points",
            type("Alice: /pts clear all", "Alice: /pts clear cancel", "Alice: /pts clear cancel", "points Bob"));
        // Its warning is discarded; this arms the confirmation that the next line completes.
        type("Alice: /points clear all");
        assertEquals("[Alice] Points have been cleared completely\n[SimplePoints] Bob has 0 points", type("Alice: /points clear all", "points Bob"));
        type("points set Bob 3");
        // The console is not asked to confirm, and its single line clears at once.
        assertEquals("[SimplePoints] Points have been cleared completely\n[SimplePoints] Bob has 0 points", type("points clear all", "points Bob"));
    }

    @Test
    void badAmountsCommandsAndMissingPermissionAreRefused()
    {
        type("op Alice");
        // Amounts must be whole and positive, so 0 and -1 are refused; the console has no points
        // of its own, so a bare "points" is invalid.
        assertEquals("[Alice] Could not parse x to an Integer\n"
            + "[Alice] You can not add 0 points\n"
            + "[Alice] You can not subtract -1 point\n"
            + "[Alice] Invalid command: /points give 5\n"
            + "[Alice] Invalid command: /points a b c d\n"
            + "[SimplePoints] Could not parse 2.5 to an Integer\n"
            + "[SimplePoints] Invalid command: points\n"
            + "[Bob] You do not have permission to use this command!\n"
            + "[SimplePoints] The leaderboards are empty",
            type("Alice: /points add x", "Alice: /points add 0", "Alice: /points sub -1", "Alice: /points give 5", "Alice: /points a b c d",
                "points set Bob 2.5", "points", "Bob: /points add 5", "leaderboard"));
    }

    @Test
    void leaderboardListsTheTopEightHighestFirst()
    {
        type("op Alice");
        assertEquals("[Alice] The leaderboards are empty", type("Alice: /leaderboard"));
        // Nine holders P1..P9 with 10..90 points, one more than the board shows.
        for (int i = 1; i <= 9; i++)
        {
            type("points set P" + i + " " + (i * 10));
        }
        // P1 with 10 points falls below the top eight.
        assertEquals("[Alice] -----SimplePoints Leaderboard-----\n[Alice] 1. P9 | 90\n[Alice] 2. P8 | 80\n[Alice] 3. P7 | 70\n[Alice] 4. P6 | 60\n"
            + "[Alice] 5. P5 | 50\n[Alice] 6. P4 | 40\n[Alice] 7. P3 | 30\n[Alice] 8. P2 | 20",
            type("Alice: /leaderboard"));
    }

    @Test
    void leaderboardLooksUpRanksAndNames()
    {
        // "42" is a holder's name, so it tests how numeric arguments are read.
        type("op Alice", "points set Alice 5", "points set Bob 9", "points set 42 1");
        // A number is read as a rank, and -n forces it to be a name; name lookup ignores case and
        // echoes the name as typed.
        assertEquals("[Alice] The point holder at rank 2 is Alice\n[Alice] There is no one at rank 4\n"
            + "[Alice] bob is ranked 1\n[Alice] Could not find Dan\n"
            + "[Alice] 42 is ranked 3\n[Alice] Could not find 7\n"
            + "[SimplePoints] The point holder at rank 1 is Bob\n[SimplePoints] ALICE is ranked 2\n[SimplePoints] 42 is ranked 3",
            type("Alice: /leaderboard 2", "Alice: /leaderboard 4", "Alice: /leaderboard bob", "Alice: /leaderboard Dan",
                "Alice: /leaderboard -n 42", "Alice: /leaderboard -n 7", "leaderboard 1", "leaderboard ALICE", "leaderboard -n 42"));
    }

    @Test
    void autoPointsGiveEachOnlinePlayerTheAmountOnlyWhenEnabled() throws Exception
    {
        // One minute is 1200 ticks; keys left out of this config fall back to their defaults.
        restartWithConfig("Enable auto points: true\nAuto points time in minutes: 1\nAuto points amount: 3\n");
        type("Alice: /pts", "Bob: /pts", "points set Bob 1");
        ticks(1199);
        assertEquals("[SimplePoints] Alice has 0 points", type("points Alice"));
        ticks(1);
        // Online Alice gets 0 + 3 and Bob 1 + 3 = 4; Carol never typed a line, so she gets
        // nothing.
        assertEquals("[SimplePoints] Alice has 3 points\n[SimplePoints] Bob has 4 points\n[SimplePoints] Carol has 0 points",
            type("points Alice", "points Bob", "points Carol"));
        restartWithConfig("Enable auto points: false\nAuto points time in minutes: 1\nAuto points amount: 3\n");
        type("Alice: /pts");
        // A full interval passes with auto points disabled; Alice keeps only the 3 saved from the
        // earlier run.
        ticks(1200);
        assertEquals("[SimplePoints] Alice has 3 points", type("points Alice"));
    }

    @Test
    void handlerServesOtherPlugins()
    {
        SimplePointsHandler handler = new SimplePointsHandler();
        handler.addPoints("Alice", 5);
        handler.addPoints("Alice", 3);
        handler.subtractPoints("Alice", 1);
        // Subtracting from an unknown name creates it below zero, here 0 - 3 = -3.
        handler.subtractPoints("Bob", 3);
        handler.setPoints("Carol", 9);
        // Adding a holder starts it at 0 and gives false when the name already exists.
        assertTrue(handler.addPointHolder("Dan"));
        assertFalse(handler.addPointHolder("Alice"));
        assertEquals(7, handler.getPoints("Alice"));
        // Ranks count from 1 in highest-first order and ignore case; an unknown name gives -1 and
        // a rank past the four holders gives null.
        assertEquals(2, handler.pointHolderRank("alice"));
        assertEquals(-1, handler.pointHolderRank("Eve"));
        assertEquals("Dan", handler.pointHolderofRank(3));
        assertNull(handler.pointHolderofRank(5));
        assertEquals("[Carol=9, Alice=7, Dan=0, Bob=-3]", handler.pointLeaderboard().toString());
        assertTrue(handler.removePointHolder("Dan"));
        assertFalse(handler.removePointHolder("Dan"));
        assertEquals("[SimplePoints] Bob has -3 points\n[SimplePoints] Could not find Dan", type("points Bob", "leaderboard Dan"));
    }

    @Test
    void apiIgnoresNonPositiveAmountsAndDropsEmptiedHolders()
    {
        // The API needs the plugin instance, fetched by the name from plugin.yml.
        SimplePointsAPI api = new SimplePointsAPI((SimplePoints) server.getPluginManager().getPlugin("SimplePoints"));
        api.addPoints("Alice", 5);
        api.addPoints("Alice", 0);
        api.addPoints("Alice", 2);
        api.removePoints("Alice", 3);
        api.removePoints("Alice", -1);
        // Zero and negative amounts are ignored: 5 + 2 - 3 = 4.
        assertEquals(4, api.getPoints("Alice"));
        api.setPoints("Bob", 6);
        api.removePoints("Bob", 6);
        // A holder brought to exactly 0, by removing or by setting, is dropped, though getPoints
        // still reports 0 for it.
        assertFalse(api.hasPoints("Bob"));
        api.setPoints("Alice", 0);
        assertFalse(api.hasPoints("Alice"));
        assertEquals(0, api.getPoints("Alice"));
        api.setPoints("Carol", 2);
        assertEquals("[SimplePoints] Carol has 2 points", type("points Carol"));
    }

    @Test
    void equalPointsStayTwoRowsEvenWhenNamesShareAHashCode()
    {
        // "Aa" and "BB" have the same String.hashCode, so ties keyed by hash would collapse into
        // one row.
        type("points set Aa 5", "points set BB 5", "points set Cc 5");
        // The console's full leaderboard lines carry no [SimplePoints] prefix, unlike its other
        // replies.
        assertEquals("-----SimplePoints Leaderboard-----\n1. Cc | 5\n2. BB | 5\n3. Aa | 5", type("leaderboard"));
    }

    @Test
    void singularPointOnlyForOneAndMinusOne()
    {
        type("op Alice", "points set Bob -2");
        // -2 + 3 = 1 and 1 - 2 = -1 both take "point"; Bob is offline, so no receiver lines
        // appear.
        assertEquals("[SimplePoints] Added 3 points to Bob, they now have 1 point\n"
            + "[SimplePoints] Subtracted 2 points from Bob, they now have -1 point\n"
            + "[Alice] Added 2 points to Bob, they now have 1 point\n"
            + "[Alice] Subtracted 2 points from Bob, they now have -1 point",
            type("points add Bob 3", "points sub Bob 2", "Alice: /points add Bob 2", "Alice: /points sub Bob 2"));
    }
}
