package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.rooms.Room;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;

/**
 * The live status of a game for the rooms server's list of live games: "keyHash|turnCount|
 * turnPlayerRoleId", then for the host and the guest "lrigCenter|lrigAssistLeft|lrigAssistRight|
 * lifeClothCount|keys". Turn and keys come from the room, which GameRules and the key zones
 * write in live games; the LRIGs and life cloth are read from the field. Fire and forget.
 */
public class GameSendLiveStatusAttempt extends ConnectionAttempt {

    public GameSendLiveStatusAttempt(Room room, int sendPort) throws SocketException, UnknownHostException {
        super("ST", sendPort);

        final StringBuilder data = new StringBuilder(Player.getKeyHash() + "|" + room.getTurnCountProperty().get() + "|" + room.getTurnPlayerRoleIdProperty().get());
        for (Game.GamePlayerRole role : Game.GamePlayerRole.values()) {
            final Zone zoneLifeCloth = FieldData.getZoneByLocation(role, GameConst.CardLocation.LIFE_CLOTH);
            final String keys = room.getPlayerData(role).getKeysImagesProperty().get();
            data.append("|").append(getTopImageSet(role, GameConst.CardLocation.LRIG))
                .append("|").append(getTopImageSet(role, GameConst.CardLocation.LRIG_ASSIST_LEFT))
                .append("|").append(getTopImageSet(role, GameConst.CardLocation.LRIG_ASSIST_RIGHT))
                .append("|").append(zoneLifeCloth == null ? 0 : zoneLifeCloth.getTotalCards())
                .append("|").append(keys == null ? "" : keys);
        }
        setData(data.toString());
    }

    private static String getTopImageSet(Game.GamePlayerRole role, GameConst.CardLocation location) {
        final Zone zone = FieldData.getZoneByLocation(role, location);
        final String imageSet = zone == null || zone.getTopCard() == null ? null : zone.getTopCard().getCardIndex().getImageSet();
        return imageSet == null ? "" : imageSet;
    }

    /**
     * Sends the status of a live game each time its turn or keys change.
     */
    public static void publish(Game game) {
        final Room room = game.getRoom();
        final InvalidationListener listener = (Observable o) -> {
            try {
                new GameSendLiveStatusAttempt(room, game.getGameServerPort()).send();
            } catch (SocketException | UnknownHostException ex) {
                Log.printMessage(ex);
            }
        };
        room.getTurnCountProperty().addListener(listener);
        room.getTurnPlayerRoleIdProperty().addListener(listener);
        for (Game.GamePlayerRole role : Game.GamePlayerRole.values())
            room.getPlayerData(role).getKeysImagesProperty().addListener(listener);
    }
}
