/*
 * Turns game packets from the server into entries on the current game's action queue. The packet's
 * data token picks a processor from a map filled at construction, and its first argument is the
 * order id. A processor returns true when the packet was accepted, and only then is a confirmation
 * sent for that order. Heartbeat packets "0X" only update the ping shown in the window title. The
 * "DC", "RC" and "GG" pushes drive overlay screens instead of queue actions. FakeGameReceiver
 * reuses this map to replay recorded packets.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionAttackPre;
import open.batoru.core.gameplay.actions.ActionEffectActivateAction;
import open.batoru.core.gameplay.actions.ActionEffectEndCutInResponse;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNIPre;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionRetire;
import open.batoru.core.gameplay.actions.ActionUseCardFromLRIGDeck;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.connection.GameSendReceivedResponseConfirmAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class GameReceiver extends NetworkReceiver
{
    /** Pushes that carry the last order id rather than an order of their own. */
    private static final Set<String> CONNECTION_TOKENS = Set.of("DC", "RC", "GG");
    private final Map<String, GamePacketProcessor> tokenProcessors = new HashMap<>();
    
    public GameReceiver(DatagramSocket socket, int portOffset)
    {
        // The port is 42007 plus the offset, e.g. offset 3 listens on 42010.
        super(socket, 42007 + portOffset);
        
        initTokenProcessors();
    }
    
    @Override
    public void setPacketRedirectByToken(String token, ConnectionAttempt attempt, RedirectedReceiver.RedirectValidator validator, RedirectedReceiver.RedirectHandler handler)
    {
        // The game controls show a waiting-for-server state for as long as a redirect is set;
        // stopPacketRedirectByToken turns it off.
        super.setPacketRedirectByToken(token, attempt, validator, handler);
        
        FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(true));
    }

    @Override
    public void stopPacketRedirectByToken(String token)
    {
        super.stopPacketRedirectByToken(token);
        
        FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false));
    }
    
    /**
     * Lookup is by exact token, so "ACTLRIG" and "ACT" do not clash even though one starts with
     * the other.
     */
    private void initTokenProcessors()
    {
        this.tokenProcessors.put("PASS", this::processPhaseAdvance);
        this.tokenProcessors.put("ENDCUT", this::processEndCutInResponse);
        
        this.tokenProcessors.put("GROW", this::processGrow);
        this.tokenProcessors.put("RET", this::processRetire);
        this.tokenProcessors.put("SIGNI", this::processSIGNI);
        this.tokenProcessors.put("SPELL", this::processSpell);
        this.tokenProcessors.put("ACTLRIG", this::processActionFromLRIGDeck);
        this.tokenProcessors.put("ACT", this::processActionAbility);
        this.tokenProcessors.put("ATK", this::processAttack);
        
        this.tokenProcessors.put("DC", this::processOPDisconnect);
        this.tokenProcessors.put("RC", this::processOPReconnect);
        this.tokenProcessors.put("GG", this::processOPSurrender);
    }
    
    /**
     * Package-level access lets FakeGameReceiver test whether a recorded token has a processor and
     * call it directly.
     */
    final Map<String, GamePacketProcessor> getTokenProcessors()
    {
        return this.tokenProcessors;
    }
    
    @Override
    protected void processPacket(PacketParser pp)
    {
        // No args for data token? Nothing to do.
        if (pp.getDataArgsNum() < 1)
            return;
        
        // Heartbeats are handled before the token lookup, so they are neither logged as received
        // nor confirmed.
        if (pp.getPacketDataToken().equals("0X"))
        {
            onProcessHeartbeat(pp);
            return;
        }
        
        Log.printMessage(">>> RECEIVED: " + pp.getPacketDataToken());
        final GamePacketProcessor processor = this.tokenProcessors.get(pp.getPacketDataToken());
        if (processor != null)
        {
            // A non-numeric first argument throws NumberFormatException here.
            final int orderId = Integer.parseInt(pp.getDataArgument(0));
            // The server resends a push until it is confirmed. A repeated order is only confirmed:
            // building its action again would reveal another card under the same id.
            if (!CONNECTION_TOKENS.contains(pp.getPacketDataToken()) && Game.getCurrentGame().getActionQueue().hasOrder(orderId))
                sendReceivedResponseConfirmation(orderId);
            else if (processor.process(orderId, pp))
                sendReceivedResponseConfirmation(orderId);
        }
    }
    
    /**
     * A send failure is only logged; the order stays unconfirmed.
     */
    private void sendReceivedResponseConfirmation(int orderId)
    {
        try
        {
            new GameSendReceivedResponseConfirmAttempt(orderId).send();
        }
        catch (SocketException | UnknownHostException ex)
        {
            Log.printMessage(ex);
        }    
    }
    
    private boolean processPhaseAdvance(int orderId, PacketParser pp)
    {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPhaseAdvanceEnd());
        return true;
    }
    
    private boolean processEndCutInResponse(int orderId, PacketParser pp)
    {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionEffectEndCutInResponse());
        return true;
    }
    
    /**
     * With fewer than 2 arguments during replay, an empty grow action fills the order and replay
     * moves to the next order's idle entry, though false is still returned. An argument 1 that is
     * empty or "0" queues an empty ActionGrow entry, so the order is filled without a grow.
     */
    private boolean processGrow(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 2)
        {
            if (Game.getCurrentGame().getFakeReceiver() != null)
            {
                Game.getCurrentGame().getActionQueue().addEmptyServerAction(orderId, "ActionGrow");
                Game.getCurrentGame().getFakeReceiver().processIdle(orderId + 1);
            }

            return false;
        }
        else if (pp.getDataArgument(1).isEmpty() || pp.getDataArgument(1).equals(String.valueOf(0)))
        {
            Game.getCurrentGame().getActionQueue().addEmptyServerAction(orderId, "ActionGrow");
            return true;
        }
        else
        {
            Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionGrow(pp));
            return true;
        }
    }
    
    private boolean processRetire(int orderId, PacketParser pp)
    {
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionRetire(pp));
        return true;
    }
    
    private boolean processSIGNI(int orderId, PacketParser pp)
    {
        // Each argument-count check returns false for a short packet, which queues nothing and
        // leaves the push unconfirmed.
        if (pp.getDataArgsNum() < 3)
            return false;
        
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPutOnFieldSIGNIPre(pp));
        return true;
    }
    
    private boolean processSpell(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 2)
            return false;
        
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionPutOnFieldSpell(pp));
        return true;
    }
    
    private boolean processActionFromLRIGDeck(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 2)
            return false;
        
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionUseCardFromLRIGDeck(pp));
        return true;
    }
    
    private boolean processActionAbility(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 3)
            return false;
        
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionEffectActivateAction(pp));
        return true;
    }
    
    private boolean processAttack(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 2)
            return false;
        
        Game.getCurrentGame().getActionQueue().addServerAction(orderId, new ActionAttackPre(pp));
        return true;
    }
    
    /**
     * The screen is skipped once a win screen exists or the surrender button is disabled, which
     * the existing check treats as the game having ended.
     */
    private boolean processOPDisconnect(int orderId, PacketParser pp)
    {
        Platform.runLater(() ->
        {
            // Don't show 'disconnected' message if game has already ended.
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() == null && !UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonSurrender().isDisabled())
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
        });
        
        return true;
    }
    
    private boolean processOPReconnect(int orderId, PacketParser pp)
    {
        Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen());
        return true;
    }
    
    /**
     * Argument 1 is the fallback replay checksum and argument 2 is optional. With no argument 2
     * this player wins with the surrender subtitle. Otherwise "1" means win, "0" lose and anything
     * else none, and the subtitle is the spectator-surrender text unless argument 2 is "-1". E.g.
     * ["5", "abc", "0"] gives the lose message with the spectator-surrender subtitle.
     */
    private boolean processOPSurrender(int orderId, PacketParser pp)
    {
        if (pp.getDataArgsNum() < 2)
            return false;
        
        Platform.runLater(() ->
        {
            // Checked inside the deferred task because the game may have ended before it runs.
            if (Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS)
                return;
            
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);

            String message;
            switch (pp.getDataArgsNum() == 2 ? "1" : pp.getDataArgument(2))
            {
                case "1" -> message = LanguageParser.getString("UI_GAME_WINSCREEN_WIN");
                case "0" -> message = LanguageParser.getString("UI_GAME_WINSCREEN_LOSE");
                default -> message = LanguageParser.getString("UI_GAME_WINSCREEN_NONE");
            }
            
            String subtitle;
            if (pp.getDataArgsNum() == 2)
                subtitle = LanguageParser.getString("UI_GAME_WINSCREEN_SUBTITLE_SURRENDER");
            else if (!pp.getDataArgument(2).equals("-1"))
                subtitle = LanguageParser.getString("UI_GAME_WINSCREEN_SUBTITLE_SPEC_SURRENDER");
            else
                subtitle = LanguageParser.getString("UI_GAME_WINSCREEN_SUBTITLE_SPEC_NONE");

            ActionGameEnd.executeGameEnd(message, subtitle);

            // If the replay checksum is available, use it. As a fallback, read it from the packet instead.
            final String checksum = Game.getCurrentGame().getSourceReplayChecksum() == null ? pp.getDataArgument(1) : Game.getCurrentGame().getSourceReplayChecksum();
            UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(checksum);
        });
            
        return true;
    }
    
    private void onProcessHeartbeat(PacketParser pp)
    {
        // Argument 0 is a millisecond timestamp, e.g. 1000 received at 1045 shows "~45ms".
        final long ping = System.currentTimeMillis() - Long.parseLong(pp.getDataArgument(0));

        Platform.runLater(() -> Main.updateWindowTitle("~" + ping + "ms"));
    }
    
    @FunctionalInterface
    public interface GamePacketProcessor
    {
        public boolean process(int orderId, PacketParser pp);
    }
}
