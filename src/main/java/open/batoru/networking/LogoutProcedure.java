/*
 * Shuts down the session step by step. When a username and key hash are both set, it sends a
 * logout on port 42001 and leaves the current game's server. It then stops the game duration timer
 * and the action queue, stops the network frame, and interrupts any waiting ability cost or effect
 * callback threads. Each step checks its own object for null, so execute also works with no user
 * logged in, no game or no network frame.
 */
package open.batoru.networking;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.networking.connection.LogoutAttempt;
import open.batoru.ui.UI;

public class LogoutProcedure
{
    public static void execute()
    {
        // If there's already an account logged in, notify the server of the logout.
        if (Player.getUsername() != null && Player.getKeyHash() != null)
        {
            try
            {
                // Send errors are printed and ignored so the rest of the shutdown still runs.
                new LogoutAttempt(42001).send();
            }
            catch (SocketException | UnknownHostException ex)
            {
                System.err.println(ex.getMessage());
            }
            
            disconnectGame();
        }

        if (Game.getCurrentGame() != null)
        {
            UI.getTabGame().getFieldSceneOverlay().getGameControls().stopGameDurationTimer();
            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
            // The queue's thread would keep the program running after its window has closed.
            Game.getCurrentGame().getActionQueue().stop();
        }
        
        if (Player.getNetworkFrame() != null)
            Player.getNetworkFrame().stopAll();
        
        // Interrupting wakes threads still waiting for a cost or effect callback, which would
        // otherwise outlive the session.
        if (AbilityCost.getCallbackAction() != null)
            AbilityCost.getCallbackAction().getCallbackThread().interrupt();
        
        if (CardAbilities.getEffectCallbackAction() != null)
            CardAbilities.getEffectCallbackAction().getCallbackThread().interrupt();
    }

    public static void disconnectGame()
    {
        // An offset of 0 is treated as having no game server to leave, so nothing is sent.
        if (Game.getCurrentGame() == null || Game.getCurrentGame().getGameServerPortOffset() == 0)
            return;

        try
        {
            new LogoutAttempt(Game.getCurrentGame().getGameServerPort()).send();
        }
        catch (SocketException | UnknownHostException ex)
        {
            System.err.println(ex.getMessage());
        }
    }
}
