package open.batoru.networking.connection;

import java.net.UnknownHostException;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.data.CardLoader;

/**
 * The play deck, sent once when a game starts: "keyHash|0|main|lrig", each part the deck's
 * image-set ids joined with "~". The game server numbers and shuffles the cards from it; a deck
 * that it already holds for the player is left as it is.
 */
public class GameSendPlayDeckAttempt extends ConnectionAttempt {

    public GameSendPlayDeckAttempt(Deck deck) throws UnknownHostException {
        super(Player.getNetworkFrame().getGameReceiver().getSocket(), "DECK", Game.getCurrentGame().getGameServerPort());

        final StringJoiner main = new StringJoiner("~");
        final StringJoiner lrig = new StringJoiner("~");
        for (String imageSet : deck.getDeckList())
            (Deck.isMainDeckCard(CardLoader.getCardByImageSet(imageSet)) ? main : lrig).add(imageSet);

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestDelay(0);
        setData(Player.getKeyHash() + "|0|" + main + "|" + lrig);
    }

    /**
     * Sends the current play deck to the game that has just started, resent until the "DECKX"
     * reply arrives; the reply carries nothing.
     */
    public static void sendPlayDeck() {
        try {
            final GameSendPlayDeckAttempt attempt = new GameSendPlayDeckAttempt(Settings.INSTANCE.getCurrentPlayDeck());
            Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, pp -> true, pp -> { });
            attempt.send();
        } catch (UnknownHostException ex) {
            Log.printMessage(ex);
        }
    }
}
