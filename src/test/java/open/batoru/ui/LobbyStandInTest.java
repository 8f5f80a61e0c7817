package open.batoru.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import open.batoru.FXThread;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.overlay.window.OverlayWindowReport;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.rooms.OpenRoomEntry;
import open.batoru.ui.rooms.OpenRoomPlayerEntry;
import open.batoru.ui.rooms.RoomsControls;

/**
 * The lobby and the report window against the stand-in server, started as a process. The client
 * is this JVM's player "Alice"; the other player, "Bob", is played with raw packets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LobbyStandInTest
{
    private static Path serverClasses;
    private static Path serverData;
    private static Process server;

    @BeforeAll
    static void startServerAndClient() throws Exception
    {
        serverClasses = Files.createTempDirectory("standin-classes");
        serverData = Files.createTempDirectory("standin-data");
        try (Stream<Path> sources = Files.list(Path.of("stubs/server")))
        {
            Stream<String> args = Stream.concat(Stream.of("-d", serverClasses.toString()),
                    sources.filter(p -> p.toString().endsWith(".java")).map(Path::toString));
            // The system compiler returns 0 only when every source compiles.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        }
        FXThread.start();
        // Client version "1" is the one this client matches. Test 4 restarts the server with "2"
        // to get the update offer.
        startServer("1");
        fx(() -> {
            // An earlier test may have started the client already.
            if (UI.getTabGame() == null)
                new Main().start(new Stage());
            return null;
        });
    }

    @AfterAll
    static void stopClientAndServer() throws Exception
    {
        // The client's polls and heartbeats must not reach the servers of later tests.
        fx(() -> {
            if (UI.getTabGame() != null)
            {
                UI.getTabGame().closeGame(false);
                // Stops the network frame's services, not just the open game.
                Player.getNetworkFrame().stopAll();
            }
            return null;
        });
        stopServer();
    }

    private static void stopServer() throws Exception
    {
        if (server != null)
        {
            server.destroy();
            // Waits for the process to exit before a new one is started on the same ports.
            server.waitFor();
        }
    }

    /** Another stand-in may hold the ports for a moment, so a start that fails is tried again. */
    private static void startServer(String clientVersion) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(500))
        {
            // A fresh log per start, named by nanoTime, so a banner from an earlier process is
            // never read as this one's.
            Path log = serverData.resolve("server-" + System.nanoTime() + ".log");
            server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", serverClasses.toString(),
                    "standin.StandInServer", "--data", serverData.toString(), "--client-version", clientVersion)
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // Waits until the process either prints its banner or exits. Only a process that is
            // still alive at that point counts as started.
            while (server.isAlive() && !Files.readString(log).contains("Stand-in server on"))
                Thread.sleep(100);
            if (server.isAlive())
                return;
        }
        // Reached only when every attempt exited within the 30-second window.
        fail("The stand-in does not start: its ports are taken by another one");
    }

    private static <T> T fx(Callable<T> task) throws Exception
    {
        return FXThread.call(60, task);
    }

    /** The condition is read on the JavaFX thread once the client runs. */
    private static void waitFor(BooleanSupplier condition, long millis, String what) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms and fails with the description when the time runs out.
        while (System.currentTimeMillis() < end)
        {
            // Before the rooms tab exists there is no UI state to read, so the condition is
            // checked on this thread.
            if (UI.getTabRooms() == null ? condition.getAsBoolean() : fx(condition::getAsBoolean))
                return;
            Thread.sleep(100);
        }
        fail("Timed out waiting until " + what);
    }

    /** Bob's packet to a service of the stand-in; the reply's data, or null for port 42001. */
    private static String bob(int port, String token, String data) throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            // A reply that does not come within 3 seconds makes receive throw, which fails the
            // test.
            socket.setSoTimeout(3000);
            // The same packet format the client uses: token, "$", checksum of the data, "#", data.
            byte[] bytes = (token + "$" + UtilHash.generateChecksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            if (port == 42001)
                return null;
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            // Only the reply's data part is returned; its token and checksum are dropped.
            return new PacketParser(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)).getPacketData();
        }
    }

    /**
     * Bob's identity prefix, his name followed by the checksum of the name. It starts the data of
     * each of Bob's requests.
     */
    private static final String BOB = "Bob|" + UtilHash.generateChecksum("Bob");

    private static RoomsControls controls()
    {
        return UI.getTabRooms().getControls();
    }

    private static OpenRoomEntry findEntry(int roomId)
    {
        // Searches the room list's entries by style class and returns the one for the room id, or
        // null while it is not listed.
        return (OpenRoomEntry) UI.getTabRooms().getContent().lookupAll(".ui_rooms_panel_list_entry").stream()
                .filter(node -> node instanceof OpenRoomEntry entry && entry.getRoom().getRoomId() == roomId).findFirst().orElse(null);
    }

    private static DialogPane findDialog()
    {
        // Takes the first showing window whose scene root is a DialogPane, which is how the alerts
        // are found.
        for (Window window : Window.getWindows())
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane)
                return pane;
        return null;
    }

    private static String closeDialog(ButtonType buttonType) throws Exception
    {
        waitFor(() -> findDialog() != null, 30_000, "an alert shows");
        return fx(() -> {
            DialogPane pane = findDialog();
            // Joins header and content with "|". Callers split with a limit of 2 to take the
            // content, so a "|" inside the content is kept.
            String text = pane.getHeaderText() + "|" + pane.getContentText();
            ((Button) pane.lookupButton(buttonType)).fire();
            return text;
        });
    }

    private static Button findButton(Node parent, String textKey)
    {
        // Matches the button by its localized text, so it follows the current language.
        // orElseThrow fails the test when no button matches.
        return (Button) parent.lookupAll(".button").stream()
                .filter(node -> ((Button) node).getText().equals(LanguageParser.getString(textKey))).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void hostCreatesARoomSeesTheGuestWaitingAndStartsTheGame() throws Exception
    {
        fx(() -> {
            ((TextField) controls().getControlsCreate().lookup(".text-field")).setText("Alice's | room");
            findButton(controls().getControlsCreate(), "UI_ROOM_CREATE_BUTTON").fire();
            return null;
        });
        waitFor(() -> Player.getCurrentRoom() != null && controls().getControlsOpen().isVisible(), 10_000, "the room is created");
        Room room = Player.getCurrentRoom();
        waitFor(() -> findEntry(room.getRoomId()) != null, 10_000, "the room is listed");
        assertSame(room, findEntry(room.getRoomId()).getRoom());
        assertTrue(controls().isDeckLoadButtonDisabled());

        assertEquals("!1", bob(42005, "GJ", BOB + "|1|" + room.getRoomId() + "|127.0.0.1|1"));
        waitFor(() -> controls().getControlsOpen().lookup(".button") != null, 10_000, "Bob waits in the room");
        // Bob's waiting entry is the parent of the first button in the open-room controls.
        assertEquals("Bob", ((OpenRoomPlayerEntry) controls().getControlsOpen().lookup(".button").getParent()).getUsername());

        fx(() -> {
            // Triggers the same action as the host's start button, with Bob as the guest.
            controls().getControlsOpen().onActionRoomGameStart("Bob");
            return null;
        });
        waitFor(() -> Game.getCurrentGame() != null && UI.getTabGame().isSelected(), 10_000, "the game opens");
        assertEquals(Game.GamePlayerRole.HOST, Game.getCurrentGame().getPlayerRole());
        assertEquals("Bob", Game.getCurrentGame().getRoom().getPlayerData(Game.GamePlayerRole.GUEST).getPlayerName());
        // The game receiver's heartbeat shows the ping in the title.
        waitFor(() -> Main.getStage().getTitle().matches(".* ~\\d+ms"), 10_000, "the ping shows");
        // After the game starts, the client has left the room: the create controls show again and
        // deck loading is re-enabled.
        assertEquals(null, Player.getCurrentRoom());
        assertTrue(controls().getControlsCreate().isVisible());
        assertFalse(controls().isDeckLoadButtonDisabled());
        waitFor(() -> findEntry(room.getRoomId()) == null, 10_000, "the room leaves the open list");
    }

    @Test
    @Order(2)
    void guestJoinsLeavesJoinsAgainAndIsStartedByTheHost() throws Exception
    {
        // Bob creates a room. The room id is the second "|"-separated field of the reply.
        int roomId = Integer.parseInt(bob(42005, "RC", BOB + "|1|Bob's room|6|" + CardConst.PlayFormat.KEY.getId() + "|1|127.0.0.1|1").split("\\|")[1]);
        waitFor(() -> findEntry(roomId) != null, 10_000, "Bob's room is listed");
        OpenRoomEntry entry = findEntry(roomId);

        // Alice joins, leaves and joins again. The break keeps her in the room on the second pass,
        // so Bob can start the game with her.
        for (int i = 0; i < 2; i++)
        {
            fx(() -> {
                entry.getOnMouseClicked().handle(null);
                return null;
            });
            waitFor(() -> Player.getCurrentRoom() == entry.getRoom() && entry.isSelected(), 10_000, "Alice joins");
            // While Alice is in a room, creating another one is disabled.
            assertTrue(controls().getControlsCreate().isDisabled());
            if (i == 1)
                break;

            fx(() -> {
                findButton(entry, "UI_ROOM_LEAVE_BUTTON").fire();
                return null;
            });
            waitFor(() -> Player.getCurrentRoom() == null && !entry.isSelected(), 10_000, "Alice leaves");
            assertFalse(controls().getControlsCreate().isDisabled());
        }

        // Bob starts the game with Alice. The reply's third field is the game id, and its second
        // field is added to 42007 to give the expected send port.
        String started = bob(42005, "RS", BOB + "|1|Alice|127.0.0.1|1");
        int gameId = Integer.parseInt(started.split("\\|")[2]);
        waitFor(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameId() == gameId, 10_000, "Alice's game starts");
        assertEquals(Game.GamePlayerRole.GUEST, Game.getCurrentGame().getPlayerRole());
        // For example, a second field of 3 gives a send port of 42010.
        assertEquals(42007 + Integer.parseInt(started.split("\\|")[1]), Player.getNetworkFrame().getGameReceiver().getSendPort());
        waitFor(() -> findEntry(roomId) == null && Player.getCurrentRoom() == null, 10_000, "the room is gone");
        assertFalse(controls().getControlsCreate().isDisabled());
    }

    @Test
    @Order(3)
    void reportReachesTheStandIn() throws Exception
    {
        // Uses the game from the previous test, which is still current.
        OverlayWindowReport window = sendReport("Bob & me");
        assertEquals(LanguageParser.getString("UI_ALERT_REPORT_SUCCESS"), closeDialog(ButtonType.OK).split("\\|", 2)[1]);
        // A report that succeeds removes the window from the overlay.
        assertTrue(fx(() -> window.getParent() == null));
        String report;
        try (Stream<Path> files = Files.list(serverData.resolve("reports")))
        {
            report = Files.readString(files.findFirst().orElseThrow());
        }
        assertTrue(report.contains("gameId: " + Game.getCurrentGame().getGameId() + "\nusername: Alice\nmessage: Bob & me\nlog: "), report);
    }

    private static OverlayWindowReport sendReport(String message) throws Exception
    {
        return fx(() -> {
            UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
            // Toggling the window adds it as the last child of the overlay root.
            OverlayWindowReport report = (OverlayWindowReport) UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildrenUnmodifiable().getLast();
            ((TextArea) report.lookup(".text-area")).setText(message);
            report.getConfirmButton().fire();
            return report;
        });
    }

    @Test
    @Order(4)
    void refusedOutdatedAndTimedOutJoinsGiveTheControlsBack() throws Exception
    {
        // A room that the server does not know is refused with "!4".
        OpenRoomEntry entry = fx(() -> new OpenRoomEntry(new Room(999, 6, CardConst.PlayFormat.KEY, Room.StartingPlayer.RANDOM, "Carol"), "gone"));
        fx(() -> {
            entry.getOnMouseClicked().handle(null);
            return controls().getControlsCreate().isDisabled();
        });
        // The entry's click handler being set again marks the end of a join attempt.
        waitFor(() -> entry.getOnMouseClicked() != null, 10_000, "the refused join ends");
        assertFalse(controls().getControlsCreate().isDisabled());
        assertEquals(null, Player.getCurrentRoom());

        // An outdated client is offered the update.
        stopServer();
        // The server now expects client version "2", so this client is outdated.
        startServer("2");
        fx(() -> {
            entry.getOnMouseClicked().handle(null);
            return null;
        });
        // NO declines the update, so the join simply ends.
        assertEquals(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"), closeDialog(ButtonType.NO).split("\\|")[0]);
        waitFor(() -> entry.getOnMouseClicked() != null, 10_000, "the outdated join ends");

        // Without a server the join times out after its retries.
        stopServer();
        fx(() -> {
            entry.getOnMouseClicked().handle(null);
            return null;
        });
        assertEquals(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY"), closeDialog(ButtonType.OK).split("\\|", 2)[1]);
        // Deck loading must also be enabled again once the join has timed out.
        waitFor(() -> entry.getOnMouseClicked() != null && !controls().isDeckLoadButtonDisabled(), 10_000, "the timed-out join ends");
    }

    @Test
    @Order(5)
    void aReportThatFailsKeepsItsText() throws Exception
    {
        // The server is already down after test 4. Stopping it again only waits for the finished
        // process.
        stopServer();
        OverlayWindowReport window = sendReport("again");
        assertEquals(LanguageParser.getString("UI_ALERT_REPORT_FAIL"), closeDialog(ButtonType.OK).split("\\|", 2)[1]);
        // A failed send keeps the message in the text area and leaves the window in the overlay.
        assertEquals("again", fx(() -> ((TextArea) window.lookup(".text-area")).getText()));
        assertNotNull(fx(window::getParent));
    }
}
