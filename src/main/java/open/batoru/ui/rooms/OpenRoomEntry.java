/*
 * Shows one open room in the room list and lets the local player join it as guest or leave it
 * again. The constructor copies the room's flags and play format. It then stacks the host name,
 * the description, a settings line and a faded play-format icon in the entry's content, and puts a
 * hidden leave button and waiting text in the extra area. Clicking the row checks the current play
 * deck, then sends a join request on a new thread; on success Player's current room is set, the
 * row is selected and the leave controls appear. While a join is pending or held, room creation,
 * deck loading and this row's click handler are switched off; a failed join, a successful leave or
 * disposing the entry while its room is current turns them back on.
 */
package open.batoru.ui.rooms;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.connection.RoomGuestJoinAttempt;
import open.batoru.networking.connection.RoomGuestLeaveAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.UsernameDisplay;
import open.batoru.ui.deck.DeckCompatibilityService;

public class OpenRoomEntry extends RoomListEntry
{
    private final HBox containerButton = new HBox();
    private final Button buttonLeave;
    private final ThinkingText textWaiting;

    private final UsernameDisplay usernameDisplay;
    /**
     * Copied from the room once at construction; bits 2 and 4 become the two boolean arguments of
     * the deck compatibility check on join, and getRoomFlags returns the same value.
     */
    private final int roomFlags;
    private final CardConst.PlayFormat playFormat;
    
    public OpenRoomEntry(Room room, String description)
    {
        super(room);
        setMinHeight(85);

        roomFlags = room.getRoomFlags();
        playFormat = room.getPlayFormat();
        Room.StartingPlayer startingPlayer = room.getStartingPlayer();

        usernameDisplay = new UsernameDisplay(room.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName(), Orientation.HORIZONTAL);

        Text textDescription = new Text(description);
        textDescription.setFill(Color.DIMGREY);
        textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));

        // The settings line holds one escaped symbol per allowed option, each followed by a space,
        // in the fixed order spectators, unreleased cards, restricted cards. Then comes the play
        // format label, then the starting player in parentheses unless it is RANDOM. With only
        // spectators allowed and a random start, it is the first symbol, a space and the label.
        String settingsString = "";

        if(room.areSpectatorsAllowed())
            settingsString += "\uD83D\uDC41 ";

        if(room.areUnreleasedCardsAllowed())
            settingsString += "\u231B ";

        if(room.areRestrictedCardsAllowed())
            settingsString += "\u26D4 ";

        settingsString += (playFormat.getLabel());

        if(startingPlayer != Room.StartingPlayer.RANDOM)
            settingsString += " (" + startingPlayer.getLabel() + " " + LanguageParser.getString("UI_ROOM_START_PLAYER_INFO") + ")";

        Text textSettings = new Text(settingsString);
        // The symbols use a font loaded from the fonts folder relative to the working directory,
        // not the UI_FONT used for the description.
        textSettings.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 12));

        StackPane.setAlignment(usernameDisplay, Pos.TOP_LEFT);
        StackPane.setAlignment(textDescription, Pos.CENTER_LEFT);
        StackPane.setAlignment(textSettings, Pos.BOTTOM_LEFT);

        containerButton.setSpacing(5);
        containerButton.setAlignment(Pos.CENTER_LEFT);
        containerButton.setPadding(new Insets(5, 0, 0, 0));

        buttonLeave = new Button(LanguageParser.getString("UI_ROOM_LEAVE_BUTTON"));
        textWaiting = new ThinkingText(LanguageParser.getString("UI_ROOM_WAIT_HOST"));
        textWaiting.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12));

        containerButton.getChildren().addAll(buttonLeave, textWaiting);
        getContentExtra().getChildren().add(containerButton);
        
        // Hidden and unmanaged, the leave row takes no layout space until a join succeeds.
        containerButton.setVisible(false);
        containerButton.setManaged(false);

        ImageView background = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getPlayFormatIconPath(playFormat, false)));
        background.setOpacity(0.25);
        StackPane.setAlignment(background, Pos.CENTER_RIGHT);
        
        getContent().getChildren().addAll(background, usernameDisplay, textDescription, textSettings);

        // This handler is cleared while a join is pending or held, and is reinstalled after a
        // failed join or a successful leave.
        setOnMouseClicked(event -> onActionRoomJoin());
        buttonLeave.setOnAction(event -> onActionRoomLeave());
    }
    
    @Override
    public void select()
    {
        // The check runs before super.select changes the state, so the badge outline only changes
        // on a real state change and repeated calls do nothing extra; deselect mirrors this.
        if(!isSelected())
            usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", true);

        super.select();
    }

    @Override
    public void deselect()
    {
        if(isSelected())
            usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", false);

        super.deselect();
    }
    
    private void onActionRoomJoin()
    {
        // A player can be in one room at a time, so clicks are ignored while any current room is
        // set.
        if(Player.getCurrentRoom() != null)
            return;

        // The deck check runs before anything is disabled or sent; when it returns a message, the
        // player only sees a warning and the row stays clickable.
        DeckCompatibilityService service = new DeckCompatibilityService();
        Optional<String> message = service.getCompatibilityMessage(
                Settings.INSTANCE.getCurrentPlayDeck(),
                (roomFlags & 2) != 0,
                (roomFlags & 4) != 0,
                playFormat);

        if(message.isPresent())
        {
            new Alert(Alert.AlertType.WARNING, message.get()).showAndWait();
            return;
        }

        // Disabling room creation and deck loading and dropping the click handler before the
        // request starts keeps the deck and room choice fixed, and stops a second click from
        // sending another join.
        UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(false);
        UI.getTabRooms().getControls().setDeckLoadButtonEnabled(false);
        setOnMouseClicked(null);
        
        RunnableConnection connection = new RunnableConnection(
        () -> new RoomGuestJoinAttempt(getRoom().getRoomId()),
        (socketReceiver, pp, status) -> {
            // Any non-success status undoes the three changes made before the request; only
            // TIMEOUT shows an alert, and other failures stay silent unless the packet carries the
            // outdated-version reply.
            if(status != RunnableConnection.ResponseStatus.SUCCESS)
            {
                if(status == RunnableConnection.ResponseStatus.TIMEOUT)
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();

                UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
                UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);
                setOnMouseClicked(event -> onActionRoomJoin());

                // A failure can arrive with no packet, in which case nothing more is shown.
                if(pp == null)
                    return;

                String packetData = pp.getPacketData();

                // Server reports an outdated client version
                if(packetData.equals("!6"))
                {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_UPDATE"), ButtonType.YES, ButtonType.NO);
                    alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
                    alert.showAndWait();

                    // Any answer other than Yes leaves the client unchanged.
                    if(alert.getResult().getButtonData() != ButtonBar.ButtonData.YES)
                        return;

                    UpdateProcedureService updateProcedure = new UpdateProcedureService(null);
                    updateProcedure.runAutoUpdater();
                    return;
                }

                return;
            }

            // A success is applied only if no room became current in the meantime.
            if(Player.getCurrentRoom() != null)
                return;

            // The current room is what onActionRoomLeave and dispose test, so it must be set for
            // either of them to act on this join.
            Player.setCurrentRoom(getRoom());
            select();
            containerButton.setVisible(true);
            containerButton.setManaged(true);
            textWaiting.playAnimation();
        }
        );

        new Thread(connection).start();
    }

    private void onActionRoomLeave()
    {
        if(Player.getCurrentRoom() == null)
            return;

        // The button stays disabled during the request so a second leave cannot be sent; both the
        // failure and the success path enable it again.
        buttonLeave.setDisable(true);

        RunnableConnection connection = new RunnableConnection(
        () -> new RoomGuestLeaveAttempt(getRoom().getRoomId()),
        (socketReceiver, pp, status) -> {
            if(status != RunnableConnection.ResponseStatus.SUCCESS)
            {
                if(status == RunnableConnection.ResponseStatus.TIMEOUT)
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();

                buttonLeave.setDisable(false);
                return;
            }

            if(Player.getCurrentRoom() == null)
                return;

            // Undoes every step of a successful join, including the global controls and the row's
            // click handler.
            Player.setCurrentRoom(null);
            deselect();
            containerButton.setVisible(false);
            containerButton.setManaged(false);
            buttonLeave.setDisable(false);
            textWaiting.stopAnimation();

            UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
            UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);

            setOnMouseClicked(event -> onActionRoomJoin());
        }
        );

        new Thread(connection).start();
    }

    public int getRoomFlags()
    {
        return roomFlags;
    }

    public CardConst.PlayFormat getPlayFormat()
    {
        return playFormat;
    }

    @Override
    public void dispose()
    {
        super.dispose();

        buttonLeave.setOnAction(null);
        textWaiting.stopAnimation();

        // Compared by reference, so this only fires when Player holds this exact Room object; the
        // player is then taken out of the room, the global controls are enabled again and the user
        // is notified.
        if(Player.getCurrentRoom() == getRoom())
        {
            Player.setCurrentRoom(null);
            UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
            UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);
            UserAttentionNotifier.notifyUser(true, UI.getTabRooms());
        }
    }
}
