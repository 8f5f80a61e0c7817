// Part of the stand-in for the game server, which can't be had (see StandInServer).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The game service of one running game, on UDP 42007 + its port offset. It relays each player's
 * actions to the other with their order id, answers data requests from the decks it holds, and
 * keeps three replays as it goes: one for each player, as that player's client saw the game, and
 * a neutral one for spectators and other viewers. It judges no game rule.
 *
 * Packets (DATA starts with "keyHash|orderId"): idle actions (PASS ENDCUT RET SIGNI SPELL ACTLRIG
 * ACT ATK) take their order slot or get "!4"; SEL, PAY and SELC post a player's step for the
 * other's GET; RQ asks a query (GameAction's: GET, OPEN, DRAW, LIFE, CRUSH, DECK, SHUFFLE); DECK
 * gives the play deck; GG surrenders; END tells the result of a game that ended by its rules; ST
 * the live status; OK confirms a push. "0" is the heartbeat, "LO" a player leaving.
 */
public class GameSession extends UdpService {

    static final long DISCONNECT_AFTER = 5_000;
    static final int PUSH_TRIES = 60;
    static final Set<String> IDLE_TOKENS = Set.of("PASS", "ENDCUT", "RET", "SIGNI", "SPELL", "ACTLRIG", "ACT", "ATK");
    /** Answers that both players see, so that a spectator's client asks them too. */
    static final Set<String> PUBLIC_QUERIES = Set.of("OPEN", "CRUSH", "DECK");

    /** One side of the game: its replay, its deck in the server's order, where it is. */
    final class Side {
        final int roleId;
        final String name;
        final String keyHash;
        final String checksum;
        final StringBuilder log = new StringBuilder();
        final List<Integer> deck = new ArrayList<>();
        final List<Integer> lrigDeck = new ArrayList<>();
        final List<Integer> lifeCloth = new ArrayList<>();
        boolean hasDeck;
        InetSocketAddress address;
        long lastHeartbeat;
        boolean isDisconnected;
        String status = "|||0|";

        Side(int roleId, String name) {
            this.roleId = roleId;
            this.name = name;
            this.keyHash = Wire.checksum(name);
            this.checksum = Wire.checksum(game.gameId + "|" + roleId + "|" + name + "|" + started);
        }
    }

    record Push(Side to, String token, int orderId, String data, int[] tries) { }

    final ServerState.Game game;
    final long started = System.currentTimeMillis();
    final Side[] sides = new Side[2];
    final StringBuilder neutralLog = new StringBuilder();
    final String neutralChecksum;
    private final Runnable onChange;
    private final Random random = new Random();
    private final Map<Integer, String> imageSets = new HashMap<>();
    private final Map<Integer, Integer> slots = new HashMap<>();
    /** Orders taken by a use from the LRIG deck: a PAY there is an assist LRIG's grow. */
    private final Set<Integer> lrigDeckOrders = new HashSet<>();
    private final Map<String, String> replies = new HashMap<>();
    private final Map<Integer, List<String[]>> posts = new HashMap<>();
    private final Map<String, List<String>> answers = new HashMap<>();
    private final Map<String, Integer> asked = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private final Set<String> spectators = new HashSet<>();
    private int lastOrder;
    private int turnCount;
    private int turnPlayerRoleId;
    private int startingRoleId = -1;
    /** 1 host won, 0 guest won, -1 neither; null while the game runs. */
    private Integer result;

    public GameSession(ServerState state, ServerState.Game game, Runnable onChange) throws SocketException {
        super(state, game.getGamePort());
        this.game = game;
        this.onChange = onChange;
        sides[0] = new Side(0, game.room.hostName);
        sides[1] = new Side(1, game.guestName);
        neutralChecksum = Wire.checksum(game.gameId + "|neutral|" + started);
        for (Side side : sides)
            side.log.append(header(side.roleId));
        neutralLog.append(header(-1));
    }

    private String header(int roleId) {
        return "@game=" + game.gameId + "\n@format=" + game.room.playFormatId + "\n@host=" + sides[0].name
                + "\n@guest=" + sides[1].name + "\n@role=" + roleId + "\n";
    }

    @Override
    protected void handle(Wire packet, InetSocketAddress from) throws IOException {
        boolean isChanged;
        synchronized (this) {
            Side side = packet.token.equals("LO") ? sideOfName(packet.arg(0)) : sideOfKey(packet.arg(0));
            if (side == null)
                return;
            isChanged = process(side, packet, from);
        }
        if (isChanged)
            onChange.run();
    }

    /** True when the rooms poll has something new to show. */
    private boolean process(Side side, Wire packet, InetSocketAddress from) throws IOException {
        switch (packet.token) {
            case "0" -> {
                side.address = from;
                side.lastHeartbeat = System.currentTimeMillis();
                send(from, "0X", packet.arg(1));
                if (side.isDisconnected) {
                    side.isDisconnected = false;
                    return notifyConnection(side, "RC");
                }
                return false;
            }
            case "LO" -> {
                if (side.isDisconnected || result != null)
                    return false;
                side.isDisconnected = true;
                return notifyConnection(side, "DC");
            }
            case "OK" -> {
                pushes.removeIf(push -> push.to == side && String.valueOf(push.orderId).equals(packet.arg(1)));
                return false;
            }
            case "ST" -> {
                if (packet.args.length < 13)
                    return false;
                turnCount = Integer.parseInt(packet.arg(1));
                turnPlayerRoleId = Integer.parseInt(packet.arg(2));
                sides[0].status = String.join("|", Arrays.copyOfRange(packet.args, 3, 8));
                sides[1].status = String.join("|", Arrays.copyOfRange(packet.args, 8, 13));
                return true;
            }
            default -> { }
        }

        // Every other packet is a request that is resent until its reply comes, so a repeated
        // request gets the same reply again. Once the game is over, only END and data requests
        // are still answered, so the other client can play its last orders up to the end.
        String key = side.roleId + "|" + packet.token + "|" + packet.data;
        String reply = replies.get(key);
        boolean wasRunning = result == null;
        if (reply == null && (wasRunning || packet.token.equals("END") || packet.token.equals("RQ"))) {
            reply = answer(side, packet);
            if (reply != null)
                replies.put(key, reply);
        }
        if (reply != null)
            send(from, packet.token + "X", reply);
        return wasRunning && result != null;
    }

    /** The reply to a new request, or null when it cannot be answered yet. */
    private String answer(Side side, Wire packet) {
        Side other = sides[side.roleId ^ 1];
        int orderId = Integer.parseInt(packet.arg(1));
        String data = String.join("|", Arrays.copyOfRange(packet.args, Math.min(2, packet.args.length), packet.args.length));
        String orderData = orderId + (data.isEmpty() ? "" : "|" + data);
        lastOrder = Math.max(lastOrder, orderId);

        if (IDLE_TOKENS.contains(packet.token)) {
            if (slots.getOrDefault(orderId, side.roleId) != side.roleId)
                return "!4";
            slots.put(orderId, side.roleId);
            if (packet.token.equals("ACTLRIG"))
                lrigDeckOrders.add(orderId);
            String line = logLine(orderId, packet.token, orderData);
            side.log.append(line);
            other.log.append(line);
            neutralLog.append(line);
            push(other, packet.token, orderId, orderData);
            return String.valueOf(orderId);
        }

        switch (packet.token) {
            case "SEL", "PAY", "SELC" -> {
                // A PAY reaches the other player as the GROW push, so it is no step for GET, except
                // for an assist LRIG's grow: the other clients ask GET for it in the use's order.
                boolean isStep = !packet.token.equals("PAY") || lrigDeckOrders.contains(orderId);
                if (isStep)
                    posts.computeIfAbsent(orderId, k -> new ArrayList<>()).add(new String[] {String.valueOf(side.roleId), data});
                // The poster's replay has the step as a choice; PAY and SELC also wait for their reply.
                // A SELC or an assist LRIG's PAY is asked again there by the use from the LRIG deck,
                // whose request takes the order id first, as in the other's reply.
                side.log.append(logLine(orderId, packet.token, isStep && !packet.token.equals("SEL") ? orderData : data));
                if (!packet.token.equals("SEL"))
                    side.log.append(logLine(orderId, packet.token + "X", String.valueOf(orderId)));
                if (!isStep) {
                    // The other clients grow on a GROW push; a skipped grow is "0".
                    String grow = orderId + "|" + (data.startsWith("!1") ? "0" : data);
                    other.log.append(logLine(orderId, "GROW", grow));
                    neutralLog.append(logLine(orderId, "GROW", grow));
                    push(other, "GROW", orderId, grow);
                } else
                    neutralLog.append(logLine(orderId, "RQX", orderData));
                return String.valueOf(orderId);
            }
            case "RQ" -> {
                String answer = dataAnswer(side, orderId, data);
                if (answer == null)
                    return null;
                String replyData = orderId + (answer.isEmpty() ? "" : "|" + answer);
                side.log.append(logLine(orderId, "RQX", replyData));
                return replyData;
            }
            case "DECK" -> {
                if (!side.hasDeck)
                    numberDeck(side, packet.arg(2), packet.arg(3));
                return "0";
            }
            case "GG" -> {
                end(side.roleId == 0 ? 0 : 1, orderId, true);
                return "!1|" + side.checksum;
            }
            case "END" -> {
                // The client's own result: 1 won, 0 lost, anything else neither. The reply
                // carries the client's replay checksum for its win screen.
                int won = packet.arg(2).equals("1") ? 1 : packet.arg(2).equals("0") ? 0 : -1;
                if (result == null)
                    end(won == -1 ? -1 : (won == 1) == (side.roleId == 0) ? 1 : 0, orderId + 1, false);
                return orderId + "|" + side.checksum;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * The k-th request of a player with the same query for the same order gets the k-th answer,
     * so both clients asking for one card get the same card. OPEN is answered for each asker.
     */
    private String dataAnswer(Side side, int orderId, String query) {
        String[] queryFields = query.split("\\|", -1);
        String key = orderId + "|" + query + (queryFields[0].equals("OPEN") ? "|" + side.roleId : "");
        String askedKey = side.roleId + "|" + key;
        int index = asked.getOrDefault(askedKey, 0);
        if (queryFields[0].equals("GET")) {
            // The other player's steps of this order, one per request.
            List<String[]> list = posts.getOrDefault(orderId, List.of()).stream().filter(post -> !post[0].equals(String.valueOf(side.roleId))).toList();
            if (index >= list.size())
                return null;
            asked.put(askedKey, index + 1);
            return list.get(index)[1];
        }

        List<String> list = answers.computeIfAbsent(key, k -> new ArrayList<>());
        if (index >= list.size()) {
            String answer = newAnswer(side, queryFields);
            if (answer == null)
                return null;
            list.add(answer);
            boolean isFirstOpen = queryFields[0].equals("OPEN") && answers.getOrDefault(orderId + "|" + query + "|" + (side.roleId ^ 1), List.of()).isEmpty();
            if (PUBLIC_QUERIES.contains(queryFields[0]) && (isFirstOpen || !queryFields[0].equals("OPEN")))
                neutralLog.append(logLine(orderId, "RQX", orderId + (answer.isEmpty() ? "" : "|" + (queryFields[0].equals("OPEN") ? openAnswer(null) : answer))));
        }
        asked.put(askedKey, index + 1);
        return list.get(index);
    }

    private String newAnswer(Side side, String[] queryFields) {
        Side owner = queryFields.length > 1 && queryFields[1].equals("1") ? sides[1] : sides[0];
        if (!sides[0].hasDeck || !sides[1].hasDeck)
            return null;
        switch (queryFields[0]) {
            case "OPEN" -> {
                return openAnswer(side);
            }
            case "DRAW", "DECK" -> {
                return reveal(take(owner.deck, count(queryFields)), "D");
            }
            case "LIFE" -> {
                owner.lifeCloth.addAll(0, take(owner.deck, count(queryFields)));
                return "";
            }
            case "CRUSH" -> {
                return reveal(take(owner.lifeCloth, count(queryFields)), "LC");
            }
            case "SHUFFLE" -> {
                for (int i = 2; i < queryFields.length; i++)
                    if (!queryFields[i].isEmpty() && imageSets.containsKey(Integer.parseInt(queryFields[i])) && !owner.deck.contains(Integer.parseInt(queryFields[i])))
                        owner.deck.add(Integer.parseInt(queryFields[i]));
                Collections.shuffle(owner.deck, random);
                return "";
            }
            default -> {
                return "";
            }
        }
    }

    /** Starting role id, both main deck sizes, both LRIG deck sizes, then the asker's LRIG deck. */
    private String openAnswer(Side side) {
        if (startingRoleId == -1)
            startingRoleId = game.room.startingPlayerId == 1 ? 0 : game.room.startingPlayerId == 2 ? 1 : random.nextInt(2);
        StringBuilder answer = new StringBuilder(startingRoleId + "|" + sides[0].deck.size() + "|" + sides[1].deck.size()
                + "|" + sides[0].lrigDeck.size() + "|" + sides[1].lrigDeck.size());
        if (side != null)
            for (int id : side.lrigDeck)
                answer.append('|').append(id).append('~').append(imageSets.get(id));
        return answer.toString();
    }

    private static int count(String[] queryFields) {
        return queryFields.length > 2 ? Integer.parseInt(queryFields[2]) : 1;
    }

    /** The first n cards of the list, taken out of it. */
    private static List<Integer> take(List<Integer> cards, int n) {
        List<Integer> taken = new ArrayList<>(cards.subList(0, Math.min(n, cards.size())));
        cards.subList(0, taken.size()).clear();
        return taken;
    }

    private String reveal(List<Integer> cards, String location) {
        List<String> out = new ArrayList<>();
        for (int id : cards)
            out.add(id + "~" + imageSets.get(id) + "~" + location);
        return String.join("|", out);
    }

    /** Host cards are numbered 1, 2, …, guest cards -1, -2, …; the main deck is shuffled. */
    private void numberDeck(Side side, String main, String lrig) {
        int sign = side.roleId == 0 ? 1 : -1;
        int n = 0;
        for (String imageSet : main.split("~"))
            if (!imageSet.isEmpty()) {
                imageSets.put(sign * ++n, imageSet);
                side.deck.add(sign * n);
            }
        for (String imageSet : lrig.split("~"))
            if (!imageSet.isEmpty()) {
                imageSets.put(sign * ++n, imageSet);
                side.lrigDeck.add(sign * n);
            }
        Collections.shuffle(side.deck, random);
        side.hasDeck = true;
    }

    private boolean notifyConnection(Side side, String token) throws IOException {
        Side other = sides[side.roleId ^ 1];
        other.log.append(token).append('\n');
        neutralLog.append(token).append('\n');
        push(other, token, lastOrder, String.valueOf(lastOrder));
        return true;
    }

    /**
     * Ends the game: the GG entry closes each replay (a surrender ends it for the loser at once;
     * its winner is told by a push), and the game leaves the live list for the recent games.
     */
    private void end(int hostResult, int orderId, boolean isSurrender) {
        result = hostResult;
        for (Side side : sides) {
            int own = hostResult == -1 ? -1 : (hostResult == 1) == (side.roleId == 0) ? 1 : 0;
            // The winner of a surrender sees the plain surrender screen, as its live client did.
            String gg = orderId + "|" + side.checksum + (isSurrender && own == 1 ? "" : "|" + own);
            side.log.append(logLine(orderId, "GG", gg));
            if (isSurrender && own == 1)
                push(side, "GG", orderId, gg);
        }
        // A viewer has no result of its own: the winner's name (no 1, 0 or -1) shows the plain end.
        neutralLog.append(logLine(orderId, "GG", orderId + "|" + neutralChecksum + "|" + (hostResult == -1 ? "-1" : sides[hostResult == 1 ? 0 : 1].name)));
    }

    private void push(Side to, String token, int orderId, String data) {
        Push push = new Push(to, token, orderId, data, new int[1]);
        pushes.add(push);
        sendPush(push);
    }

    private void sendPush(Push push) {
        try {
            if (push.to.address != null && !push.to.isDisconnected)
                send(push.to.address, push.token, push.data);
        } catch (IOException ex) {
            System.err.println(getName() + ": " + ex);
        }
    }

    @Override
    protected void tick() {
        boolean isChanged = false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<Push> it = pushes.iterator(); it.hasNext(); ) {
                Push push = it.next();
                if (++push.tries[0] > PUSH_TRIES)
                    it.remove();
                else
                    sendPush(push);
            }
            if (result == null)
                for (Side side : sides)
                    if (!side.isDisconnected && side.address != null && now - side.lastHeartbeat > DISCONNECT_AFTER) {
                        side.isDisconnected = true;
                        try {
                            isChanged |= notifyConnection(side, "DC");
                        } catch (IOException ex) {
                            System.err.println(getName() + ": " + ex);
                        }
                    }
            // A game that both players have left ends without a winner.
            if (result == null && sides[0].isDisconnected && sides[1].isDisconnected) {
                end(-1, lastOrder + 1, false);
                isChanged = true;
            }
        }
        if (isChanged)
            onChange.run();
    }

    private static String logLine(int orderId, String token, String data) {
        return orderId + "|" + token + "$" + Wire.checksum(data) + "#" + data + "\n";
    }

    private Side sideOfKey(String keyHash) {
        return sides[0].keyHash.equals(keyHash) ? sides[0] : sides[1].keyHash.equals(keyHash) ? sides[1] : null;
    }

    private Side sideOfName(String name) {
        return sides[0].name.equals(name) ? sides[0] : sides[1].name.equals(name) ? sides[1] : null;
    }

    // What the game service reads for the rooms poll and HTTP.

    synchronized Integer getResult() {
        return result;
    }

    synchronized String getLog(String checksum) {
        for (Side side : sides)
            if (side.checksum.equals(checksum))
                return side.log.toString();
        return checksum.equals(neutralChecksum) ? neutralLog.toString() : null;
    }

    synchronized String getNeutralLog() {
        return neutralLog.toString();
    }

    synchronized void setSpectators(Set<String> names) {
        spectators.clear();
        spectators.addAll(names);
    }

    /** After the "L" record: gameId|spectators|turnCount|turnPlayer|host status|guest status. */
    synchronized String getLiveStatus() {
        return "|" + game.gameId + "|" + spectators.size() + "|" + turnCount + "|" + turnPlayerRoleId + "|" + sides[0].status + "|" + sides[1].status;
    }

    /** The 19 fields of the recent-game record as the named player (or anyone else) sees it. */
    synchronized String[] getRecentRecord(String name) {
        Side side = sideOfName(name);
        boolean isWin = side == null ? result == 1 : result != -1 && (result == 1) == (side.roleId == 0);
        String[] host = sides[0].status.split("\\|", -1);
        String[] guest = sides[1].status.split("\\|", -1);
        return new String[] {side == null ? neutralChecksum : side.checksum, "", sides[0].name, sides[1].name, "",
                String.valueOf(game.gameId), String.valueOf(game.room.playFormatId), String.valueOf(turnCount), String.valueOf(isWin),
                host[0], host[1], host[2], guest[0], guest[1], guest[2], host[3], guest[3], host[4], guest[4]};
    }

    /** "J|portOffset|gameId|roleId|roomId|checksum" for a player of the running game. */
    synchronized String getRejoinRecord(String name) {
        Side side = sideOfName(name);
        return side == null || result != null ? null
                : "J|" + game.portOffset + "|" + game.gameId + "|" + side.roleId + "|" + game.room.roomId + "|" + side.checksum;
    }
}
