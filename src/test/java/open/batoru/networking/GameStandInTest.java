package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowGrow;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;

/**
 * A game through the stand-in's game service, started as a process: "Hana" hosts with raw packets,
 * and this client's player joins with raw packets until its client "closes"; it comes back through
 * the real rejoin path. The client's downloader, replay file and receivers read what was recorded.
 * And a match of this client's engine against a scripted host runs until the host surrenders.
 */
class GameStandInTest
{
    private static final String URL = "http://127.0.0.1:42080/game/downloads/";
    private static Process server;

    @BeforeAll
    static void startServer() throws Exception
    {
        Path classes = Files.createTempDirectory("standin-classes");
        Path log = Files.createTempFile("standin", ".log");
        try (Stream<Path> sources = Files.list(Path.of("stubs/server")))
        {
            Stream<String> args = Stream.concat(Stream.of("-d", classes.toString()), sources.map(Path::toString).filter(p -> p.endsWith(".java")));
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        }
        // Another stand-in (another test run) may hold the ports for a while.
        for (int i = 0; i < 600 && (server == null || !Files.readString(log).contains("Stand-in server on")); i++)
        {
            if (server == null || !server.isAlive())
                server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", classes.toString(), "standin.StandInServer",
                        "--data", Files.createTempDirectory("standin-data").toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            Thread.sleep(200);
        }
        assertTrue(server.isAlive(), Files.readString(log));
        FXThread.start();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.destroy();
        server.waitFor();
    }

    /** A player of raw packets on its own socket. */
    private record Client(String name, DatagramSocket socket)
    {
        Client(String name) throws Exception
        {
            this(name, new DatagramSocket());
            socket.setSoTimeout(500);
        }

        void send(int port, String token, String data) throws Exception
        {
            byte[] bytes = (token + "$" + UtilHash.generateChecksum(data) + "#" + data).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }

        /** The first packet with this token within 8 s, other packets skipped. */
        PacketParser receive(String token) throws Exception
        {
            long end = System.currentTimeMillis() + 8_000;
            byte[] buffer = new byte[65535];
            while (System.currentTimeMillis() < end)
            {
                try
                {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    PacketParser pp = new PacketParser(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (pp.getPacketDataToken().equals(token))
                        return pp;
                }
                catch (SocketTimeoutException ignored)
                {
                }
            }
            throw new AssertionError(name + " got no " + token);
        }

        String room(String token, String data) throws Exception
        {
            send(42005, token, name + "|" + key() + "|" + data + "|127.0.0.1|" + socket.getLocalPort());
            return receive(token + "X").getPacketData();
        }

        String request(int port, String token, String data) throws Exception
        {
            send(port, token, key() + "|" + data);
            return receive(token + "X").getPacketData();
        }

        String key()
        {
            return UtilHash.generateChecksum(name);
        }

        void heartbeat(int port) throws Exception
        {
            send(port, "0", key() + "|" + System.currentTimeMillis() + "|127.0.0.1|" + socket.getLocalPort());
            receive("0X");
        }

        /** A heartbeat each second while isThere[0] holds, until the socket closes. */
        void keepAlive(int port, boolean[] isThere)
        {
            Thread heartbeats = new Thread(() -> {
                try
                {
                    while (!socket.isClosed())
                    {
                        if (isThere[0])
                            send(port, "0", key() + "|" + System.currentTimeMillis() + "|127.0.0.1|1");
                        Thread.sleep(1_000);
                    }
                }
                catch (Exception ignored)
                {
                }
            });
            heartbeats.setDaemon(true);
            heartbeats.start();
        }
    }

    private static String download(String path, Path local) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HTTPFileDownloader(out).download(URL + path, local);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String poll(Client client) throws Exception
    {
        client.send(42005, "Q", client.name() + "|" + client.key() + "|0");
        return client.receive("QX").getPacketData();
    }

    private static String findRecord(String poll, String prefix)
    {
        return poll.lines().filter(line -> line.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(prefix + " in " + poll));
    }

    @Test
    void gameIsRelayedRecordedWatchedRejoinedAndReplayed() throws Exception
    {
        Client hana = new Client("Hana");
        Client guest = new Client(Player.getUsername());
        String roomId = hana.room("RC", "1|room|1|0|1").split("\\|")[1];
        assertEquals("!1", guest.room("GJ", "1|" + roomId));
        String[] start = hana.room("RS", "1|" + guest.name()).split("\\|");
        int port = 42007 + Integer.parseInt(start[1]);
        String gameId = start[2];
        hana.heartbeat(port);
        guest.heartbeat(port);
        boolean[] isGuestThere = {true};
        hana.keepAlive(port, new boolean[] {true});
        guest.keepAlive(port, isGuestThere);

        // Decks, the opening data, a post and its GET, a draw.
        assertEquals("0", hana.request(port, "DECK", "0|A~B~C|L0~L1"));
        assertEquals("0", guest.request(port, "DECK", "0|D~E~F|M0"));
        assertEquals("1|0|3|3|2|1|4~L0|5~L1", hana.request(port, "RQ", "1|OPEN"));
        assertEquals("1|0|3|3|2|1|-4~M0", guest.request(port, "RQ", "1|OPEN"));
        hana.request(port, "SEL", "1|4~L0~DL");
        assertEquals("1|4~L0~DL", guest.request(port, "RQ", "1|GET"));
        String[] draw = hana.request(port, "RQ", "2|DRAW|0|2").split("\\|");
        assertEquals(3, draw.length);
        assertTrue(draw[1].matches("[1-3]~[ABC]~D"), draw[1]);

        // An idle action takes its slot and is pushed to the other player only; the slot is then
        // refused to the other.
        assertEquals("3", hana.request(port, "PASS", "3"));
        assertEquals("3", guest.receive("PASS").getPacketData());
        guest.send(port, "OK", guest.key() + "|3");
        assertEquals("!4", guest.request(port, "PASS", "3"));

        // A spectator's file grows by whole lines, and a poll from the local size yields only them.
        Path spec = Files.createTempFile("spec", ".replay");
        Files.delete(spec);
        String preloaded = download("temp/spec/" + gameId + ".replay", spec);
        assertTrue(preloaded.startsWith("@game=" + gameId + "\n") && preloaded.contains("3|PASS$"), preloaded);
        assertEquals("", download("temp/spec/" + gameId + ".replay", spec));
        assertEquals("4", hana.request(port, "ATK", "4|1"));
        String fresh = download("temp/spec/" + gameId + ".replay", spec);
        assertEquals("4|ATK$" + UtilHash.generateChecksum("4|1") + "#4|1\n", fresh);

        // The guest uses a resona from its LRIG deck and posts the two SIGNI that it puts into the
        // trash for it.
        assertEquals("5", guest.request(port, "ACTLRIG", "5|12"));
        assertEquals("5", guest.request(port, "SELC", "5|-12|-9"));

        // The guest's client closes: Hana sees it leave, and its next start is offered the game
        // again with the replay of what it had seen, which hands over to a live receiver.
        isGuestThere[0] = false;
        hana.receive("DC");
        String[] rejoin = findRecord(poll(guest), "J|").split("\\|");
        assertEquals(Arrays.asList(start[1], gameId, "1", roomId), Arrays.asList(rejoin).subList(1, 5));
        FakeGameReceiver receiver = new FakeGameReceiver(download("replays/" + rejoin[5] + ".replay", Files.createTempFile("rejoin", ".replay"))
                .lines().filter(line -> !line.startsWith("@")).collect(Collectors.toList()), new DatagramSocket(), Integer.parseInt(start[1]));
        assertEquals("PASS$" + UtilHash.generateChecksum("3") + "#3", receiver.getNextData(3));
        assertEquals(5, receiver.getFinalOrder());
        assertTrue(receiver.getNextData(5).startsWith("ACTLRIG$"));
        Game game = new Game(Integer.parseInt(start[1]), Integer.parseInt(gameId), Game.GamePlayerRole.GUEST,
                new Room(Integer.parseInt(roomId), 1, CardConst.PlayFormat.getPlayFormatById(0), Room.StartingPlayer.HOST, "Hana"));
        game.setFakeReceiver(receiver);
        Game.setCurrentGame(game);
        // The catch-up asks the guest's resona materials again, as its use from the LRIG deck does.
        GameAction<PacketParser> resona = requestData(5);
        waitFor(resona::isCompleted, "the resona at order 5 has its materials");
        assertEquals(Arrays.asList("-12", "-9"), Arrays.asList(resona.getDataTable().get().getDataArgument(1), resona.getDataTable().get().getDataArgument(2)));
        // The catch-up ends at order 6, whose data Hana posts only now: its request goes on to the
        // live game service, and the action completes with her post.
        GameAction<PacketParser> action = requestData(6);
        hana.receive("RC");
        assertTrue(Player.getNetworkFrame().getGameReceiver() != receiver && Player.getNetworkFrame().getGameReceiver().getSocket() != null);
        hana.request(port, "SEL", "6|7~X~H");
        waitFor(action::isCompleted, "the action at order 6 completes");
        Player.getNetworkFrame().getGameReceiver().end();
        Game.setCurrentGame(null);

        // Hana surrenders: her client gets its replay, the guest the win, and both list the game.
        String[] surrender = hana.request(port, "GG", "7").split("\\|");
        assertEquals("!1", surrender[0]);
        Thread.sleep(3_500);
        String[] recentHana = findRecord(poll(hana), "G|").split("\\|", -1);
        String[] recentGuest = findRecord(poll(guest), "G|").split("\\|", -1);
        assertEquals(20, recentHana.length);
        assertEquals(Arrays.asList(surrender[1], "Hana", guest.name(), gameId, "false"), Arrays.asList(recentHana[1], recentHana[3], recentHana[4], recentHana[6], recentHana[9]));
        assertEquals("true", recentGuest[9]);

        // The replay downloads, saves to the same bytes, and replays to the same end: Hana's loss.
        CompletableFuture<Path> downloaded = new CompletableFuture<>();
        Platform.runLater(() -> new GameDataDownloadService(surrender[1], downloaded::complete).start());
        Path replay = downloaded.get(10, TimeUnit.SECONDS);
        Path saved = Files.createTempFile("saved", ".replay");
        UtilReplays.saveReplay(replay, saved.toFile());
        assertArrayEquals(Files.readAllBytes(replay), Files.readAllBytes(saved));
        FakeGameReceiver replayed = new FakeGameReceiver(Files.readAllLines(replay).stream().filter(line -> !line.startsWith("@"))
                .collect(Collectors.toList()), null, 0);
        assertEquals(7, replayed.getFinalOrder());
        PacketParser end = new PacketParser(replayed.getNextData(7));
        assertEquals(Arrays.asList("GG", surrender[1], "0"), Arrays.asList(end.getPacketDataToken(), end.getDataArgument(1), end.getDataArgument(2)));
    }

    /** An action of this order that asks for its data and completes with the reply. */
    private static GameAction<PacketParser> requestData(int orderId)
    {
        GameAction<PacketParser> action = new GameAction<>()
        {
            @Override
            protected void dispatch()
            {
                if (isDataReceived())
                    setAsCompleted();
            }

            @Override
            protected void onDataReceived(PacketParser pp)
            {
                getDataTable().add(pp);
            }
        };
        action.setOrderId(orderId);
        action.requestData();
        return action;
    }

    private static <T> T fx(Callable<T> task) throws Exception
    {
        return FXThread.call(60, task);
    }

    private static void waitFor(Callable<Boolean> condition, String what) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30_000; !fx(condition); Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting until " + what);
    }

    /** The client's window of this alias, once it shows. */
    private static OverlayWindow window(String alias) throws Exception
    {
        waitFor(() -> OverlayWindow.isAddedToFieldOverlay(alias), alias + " shows");
        return fx(() -> (OverlayWindow) UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookupAll("*").stream()
                .filter(node -> node instanceof OverlayWindow window && alias.equals(window.getAlias())).findFirst().orElseThrow());
    }

    private static void fire(Button button) throws Exception
    {
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** Presses Next Phase in this phase of the client until it ends: a press too soon is dropped. */
    private static void nextPhase(GameConst.GamePhase phase) throws Exception
    {
        Callable<Boolean> isCurrent = () -> Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() == phase;
        waitFor(isCurrent, phase + " starts");
        waitFor(() -> {
            if (isCurrent.call() && !Game.getCurrentGame().getActionQueue().isBusy())
                UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase().fire();
            return !isCurrent.call();
        }, phase + " ends");
    }

    @Test
    void matchOfTheClientAgainstAScriptedOpponentEndsWithTheClientsWin() throws Exception
    {
        // Rin hosts with raw packets; this client joins, starts its game as the program does and
        // takes the first turn.
        Client rin = new Client("Rin");
        String roomId = rin.room("RC", "1|room|1|0|2").split("\\|")[1];
        assertEquals("!1", new Client(Player.getUsername()).room("GJ", "1|" + roomId));
        String[] start = rin.room("RS", "1|" + Player.getUsername()).split("\\|");
        int port = 42007 + Integer.parseInt(start[1]);
        rin.keepAlive(port, new boolean[] {true});
        fx(() -> {
            if (UI.getTabGame() == null)
                new Main().start(new Stage());
            Player.getNetworkFrame().startGame(new DatagramSocket(), Integer.parseInt(start[1]), Integer.parseInt(start[2]), Game.GamePlayerRole.GUEST,
                    new Room(Integer.parseInt(roomId), 1, CardConst.PlayFormat.getPlayFormatById(0), Room.StartingPlayer.GUEST, "Rin"));
            return null;
        });

        // The opening: Rin opens her level 0 LRIG and keeps her hand, so does the client.
        assertEquals("0", rin.request(port, "DECK", "0|" + "SMP2-011~".repeat(40) + "|SMP2-001"));
        String[] open = rin.request(port, "RQ", "1|OPEN").split("\\|");
        assertEquals("1", open[1]);
        rin.request(port, "SEL", "1|" + open[6] + "~DL");
        rin.request(port, "SEL", "3|0");
        fire(window("mulligan").getConfirmButton());

        // The client's first turn: no ener charge, the grow skipped, and Next Phase after the grow
        // phase; the stand-in relays them to Rin.
        fire(window("target").getConfirmButton());
        fire(((OverlayWindowGrow) window("grow")).getSkipButton());
        nextPhase(GameConst.GamePhase.GROW);
        assertTrue(rin.receive("GROW").getPacketData().endsWith("|0"));

        // Rin's pass takes the order slot just before the client's Next Phase in its main phase:
        // the stand-in refuses the client's pass with its alert, and Rin's pass ends the turn.
        // Next Phase drops a click within 300 ms of the last one, which passed the grow phase.
        Thread.sleep(400);
        // The check and both passes run in one step, so nothing can keep the client busy between.
        waitFor(() -> {
            Button buttonNextPhase = UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase();
            if (Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.MAIN || buttonNextPhase.isDisabled()
                    || Game.getCurrentGame().getActionQueue().isBusy() || Game.getCurrentGame().getPlayerControl().getCurrentPicker() != null)
                return false;
            rin.send(port, "PASS", rin.key() + "|" + (Game.getCurrentGame().getActionQueue().getLastOrder() + 1));
            buttonNextPhase.fire();
            return true;
        }, "the client passes in its main phase");
        waitFor(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot() instanceof DialogPane pane
                && pane.getHeaderText().endsWith("Advance phase")), "the invalid timing alert shows");
        fx(() -> {
            Window.getWindows().stream().map(window -> window.getScene().getRoot()).filter(DialogPane.class::isInstance).findFirst()
                    .ifPresent(pane -> ((Button) ((DialogPane) pane).lookupButton(ButtonType.OK)).fire());
            return null;
        });
        waitFor(() -> Game.getCurrentGame().getGameRules().getTurnCount() == 2, "Rin's turn");
        assertEquals(Game.GamePlayerRole.HOST, Game.getCurrentGame().getGameRules().getTurnPlayer());

        // Rin surrenders: the client shows its win.
        assertEquals("!1", rin.request(port, "GG", "50").split("\\|")[0]);
        waitFor(() -> UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null, "the win screen shows");
        assertTrue(fx(() -> UI.getTabGame().getFieldSceneOverlay().getWinScreen().lookupAll("*").stream()
                .anyMatch(node -> node instanceof Text text && text.getText().equals(LanguageParser.getString("UI_GAME_WINSCREEN_WIN")))));
        assertEquals(Game.GameState.POST_GAME, Game.getCurrentGame().getGameState());
        fx(() -> {
            UI.getTabGame().closeGame(false);
            return null;
        });
        rin.socket().close();
    }
}
