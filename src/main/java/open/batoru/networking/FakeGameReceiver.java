/*
 * Replays a recorded list of game packets in place of a live game receiver. Each recorded entry
 * "orderId|data" is queued under its order id. The game pulls the next entry for an order through
 * processRequest, processIdle, processChoice or processPicker. These pass it to a redirected
 * receiver, to a token processor of the real GameReceiver, or to a picker, or keep its arguments
 * in lastManualChoice until forceConfirmWindow gives them to a window. Asking for an order past
 * the recording calls processEnd, which starts the real receiver built in the constructor and
 * restores the overlay.
 */
package open.batoru.networking;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class FakeGameReceiver extends GameReceiver
{
    /**
     * Entries per order id, kept in recording order; getNextData reads from the front of each
     * list.
     */
    protected final Map<Integer, List<String>> actionData = new HashMap<>();
    
    /**
     * The order at which replay ends: the order of a "GG" entry if there is one, otherwise the
     * order of the last recorded entry.
     */
    private int finalOrder;
    /**
     * Order of the recorded "GG" entry, or 0 if none; requests for that order are sent to
     * processIdle so the surrender processor handles them.
     */
    private int surrenderOrder;
    
    private RedirectedReceiver lastRedirectedReceiver;
    private boolean isPlayerDisconnected;
    private boolean isLocked;
    
    private final GameReceiver gameReceiver;
    private final List<String> lastManualChoice = new ArrayList<>();
    
    public FakeGameReceiver(List<String> data, DatagramSocket socket, int portOffset)
    {
        super(null, 0);
        
        // The "DC" and "RC" markers are removed, and only the last one decides the flag, e.g. [DC,
        // 3|GROW$x, RC, DC] leaves it true.
        data.removeIf((String rawData) ->
        {
            if (rawData.equals("DC"))
            {
                this.isPlayerDisconnected = true;
                return true;
            }
            else if (rawData.equals("RC"))
            {
                this.isPlayerDisconnected = false;
                return true;
            }
            else
                return false;
        });
        
        // Once a "GG" entry has set finalOrder it is not overwritten. A malformed last entry
        // returns 0 and leaves finalOrder unchanged.
        for (int i = 0; i < data.size(); i++)
        {
            final int orderId = addData(data.get(i));
            if (this.finalOrder == 0 && i == data.size() - 1)
                this.finalOrder = orderId;
        }
         
        // Built now but only started in processEnd, once the recording runs out.
        this.gameReceiver = new GameReceiver(socket, portOffset);
    }
    
    /**
     * Turns "12|GROW$x" into "GROW$x" queued under 12 and returns 12. Empty entries and entries
     * without '|' are skipped and return 0. Text before '|' that is not an integer throws
     * NumberFormatException.
     */
    protected final int addData(String rawData)
    {
        if (rawData.isEmpty())
            return 0;
        
        final int separator = rawData.indexOf("|");
        if (separator == -1)
            return 0;
        
        final int orderId = Integer.parseInt(rawData.substring(0, separator));
        final String data = rawData.substring(separator + 1);
        this.actionData.computeIfAbsent(orderId, k -> new ArrayList<>()).add(data);
        
        if (data.startsWith("GG"))
            this.surrenderOrder = this.finalOrder = orderId;
        
        return orderId;
    }
    
    public String getNextData(int orderId)
    {
        return getNextData(orderId, null);
    }
    
    /**
     * Returns null when locked, when the order has no list, or when its list is empty. Otherwise
     * it returns the first entry and removes it, unless removeCondition rejects it; a rejected
     * entry is still returned but stays for the next call. A missing list past finalOrder, or an
     * empty list at finalOrder, ends the replay.
     */
    public String getNextData(int orderId, RemoveOrderCondition removeCondition)
    {
        if (this.isLocked)
            return null;
        
        final List<String> list = this.actionData.get(orderId);
        if (list == null)
        {
            Log.printMessage("!fake: No data list found for order: " + orderId);
            if (orderId > this.finalOrder)
                processEnd();
            return null;
        }
        else if (list.isEmpty())
        {
            Log.printMessage("!fake: Empty data list found for order: " + orderId);
            if (orderId == this.finalOrder)
                processEnd();
            return null;
        }
        
        return removeCondition == null || removeCondition.shouldRemove(list.getFirst()) ? list.removeFirst() : list.getFirst();
    }
    
    @Override
    public void start()
    {
        // Do nothing.
    }
    
    /**
     * The entry is consumed even when no redirect is registered, in which case it is dropped after
     * logging.
     */
    public void processRequest(int orderId)
    {
        if (orderId == this.surrenderOrder)
        {
            processIdle(this.surrenderOrder);
            return;
        }
        
        final String data = getNextData(orderId);
        if (data == null)
            return;
        
        final PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: (PRE) RQ: " + data);
        if (this.lastRedirectedReceiver != null)
        {
            Log.printMessage(">>> FAKE: RQ: " + data);
            this.lastRedirectedReceiver.processResponse(pp);
        }
    }
    
    /**
     * An entry is consumed only if the token before its first '$' has a processor in the real
     * receiver. The processor's return value is ignored, so nothing is confirmed.
     */
    public void processIdle(int nextOrderId)
    {
        final String data = getNextData(nextOrderId, d -> this.gameReceiver.getTokenProcessors().containsKey(d.substring(0, d.indexOf('$'))));
        if (data == null)
            return;
        
        final PacketParser pp = new PacketParser(data);
        System.out.println(">>> FAKE: (PRE) ON IDLE: " + data);
        final GamePacketProcessor processor = this.gameReceiver.getTokenProcessors().get(pp.getPacketDataToken());
        if (processor != null)
        {
            Log.printMessage(">>> FAKE: ON IDLE: " + data);
            processor.process(nextOrderId, pp);
        }
    }
    
    /**
     * Entries containing "X$" are read but not removed, and their arguments are still added to the
     * stored choice.
     */
    public void processChoice(int orderId)
    {
        if (orderId == this.surrenderOrder)
        {
            processIdle(this.surrenderOrder);
            return;
        }
        
        final String data = getNextData(orderId, d -> !d.contains("X$"));
        if (data == null)
            return;
        
        final PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: CHOICE: " + data);
        for (int i = 0; i < pp.getDataArgsNum(); i++)
            this.lastManualChoice.add(pp.getDataArgument(i));
    }
    
    /**
     * The order comes from the action queue's last order rather than from a parameter.
     */
    public void processPicker(Picker<?> picker)
    {
        final int orderId = Game.getCurrentGame().getActionQueue().getLastOrder();
        if (orderId == this.surrenderOrder)
        {
            processIdle(this.surrenderOrder);
            return;
        }
        
        final String data = getNextData(orderId);
        if (data == null)
            return;
        
        final PacketParser pp = new PacketParser(data);
        Log.printMessage(">>> FAKE: PICK: " + data);
        picker.forceFakePick(pp);
        // The same entry confirms the window that the picker belongs to.
        for (int i = 0; i < pp.getDataArgsNum(); i++)
            this.lastManualChoice.add(pp.getDataArgument(i));
    }
    
    /**
     * The null check makes this run once: the first call clears the game's fake receiver, and
     * later calls, such as further misses in getNextData, return at once.
     */
    public void processEnd()
    {
        if (Game.getCurrentGame().getFakeReceiver() == null)
            return;
        
        Game.getCurrentGame().setFakeReceiver(null);

        Player.getNetworkFrame().startGameReceiver(this.gameReceiver);

        FX.run(() ->
        {
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            // The disconnected screen is shown only for a nonzero room id and a recording that
            // ended on "DC".
            if (Game.getCurrentGame().getRoom().getRoomId() != 0 && isPlayerDisconnected())
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
        });

        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1);
        
        Log.printMessage(">>>>>>>>> FAKE END?");
    }
    
    /**
     * With no stored choice, one is pulled from the last order first. If there is still none, the
     * window is left unconfirmed. The stored choice is cleared after use so each one confirms a
     * single window.
     */
    public void forceConfirmWindow(OverlayWindow window)
    {
        if (this.lastManualChoice.isEmpty())
        {
            processChoice(Game.getCurrentGame().getActionQueue().getLastOrder());
            if (this.lastManualChoice.isEmpty())
                return;
        }
        
        Log.printMessage(">>> FAKE: (FORCED) CHOICE: " + this.lastManualChoice);
        window.forceFakeChoice(this.lastManualChoice);
        this.lastManualChoice.clear();
    }
    
    /**
     * Only one redirect is kept and the token is ignored; a new call replaces the previous
     * redirect, and any stop call clears it.
     */
    @Override
    public void setPacketRedirectByToken(String token, ConnectionAttempt attempt, RedirectedReceiver.RedirectValidator validator, RedirectedReceiver.RedirectHandler handler)
    {
        this.lastRedirectedReceiver = new RedirectedReceiver(attempt, validator, handler);
    }

    @Override
    public void stopPacketRedirectByToken(String token)
    {
        this.lastRedirectedReceiver = null;
    }
    
    public int getFinalOrder()
    {
        return this.finalOrder;
    }
    
    public boolean isPlayerDisconnected()
    {
        return this.isPlayerDisconnected;
    }
    
    /**
     * While set, getNextData returns null for every order and skips its end check, so replay
     * cannot finish.
     */
    @Deprecated
    public void setLockNextDataRequests(boolean set)
    {
        this.isLocked = set;
    }
    
    @FunctionalInterface
    public interface RemoveOrderCondition
    {
        public boolean shouldRemove(String data);
    }
}
