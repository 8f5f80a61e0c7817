/*
 * Builds the side panel of the rooms tab: the room creation controls or the open-room controls, a
 * deck line, and an online player count. The deck line has a load button and a read-only field
 * showing the current play deck's file name. Only one of the two control sets is visible at a
 * time; toggleRoomControls swaps them and clears the open-room player list on leaving. Other code
 * updates the count, the deck name and the load button's enabled state through the public methods.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import open.batoru.Settings;
import open.batoru.parsers.LanguageParser;

public class RoomsControls
{
    private final VBox node = new VBox();
    private final RoomsControlsCreate controlsCreate = new RoomsControlsCreate();
    private final RoomsControlsOpen controlsOpen = new RoomsControlsOpen();
    private final TextField fieldCurrentDeck;
    private final Button buttonDeckLoad;
    /**
     * Shows a question mark until updateOnlinePlayersCount supplies a number.
     */
    private final Label labelOnlinePlayers = new Label(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " ?");

    /**
     * Used both as the load button's minimum width and as the amount taken off the deck field's
     * preferred width.
     */
    private static final int DECK_BUTTON_WIDTH = 50;

    public RoomsControls()
    {
        node.setPadding(new Insets(0, 0, 0, 10));
        node.setSpacing(10);

        VBox content = new VBox();
        content.setSpacing(10);
        content.getChildren().addAll(controlsCreate, controlsOpen);

        // The panel starts outside a room, so only the creation controls are shown.
        controlsOpen.setVisible(false);
        controlsOpen.setManaged(false);

        HBox containerDeck = new HBox();
        containerDeck.setAlignment(Pos.CENTER_LEFT);
        containerDeck.setSpacing(5);

        buttonDeckLoad = new Button(LanguageParser.getString("UI_ROOM_DECK_BUTTON_LOAD"));
        buttonDeckLoad.setMinSize(DECK_BUTTON_WIDTH, 25);
        buttonDeckLoad.setOnAction(event -> Settings.INSTANCE.loadDeckFile(Settings.DeckSource.PLAY));

        Label labelDeck = new Label(LanguageParser.getString("UI_ROOM_DECK_DISPLAY"));
        fieldCurrentDeck = new TextField(Settings.INSTANCE.getCurrentPlayDeck().getSourceFileName());
        // Disabled, the field only displays the name and cannot be edited.
        fieldCurrentDeck.setDisable(true);
        // For a 300-pixel panel the field prefers 250 pixels, which leaves room for the button.
        fieldCurrentDeck.prefWidthProperty().bind(node.widthProperty().subtract(DECK_BUTTON_WIDTH));

        containerDeck.getChildren().addAll(buttonDeckLoad, fieldCurrentDeck);

        node.getChildren().addAll(content, new Separator(), labelDeck, containerDeck, new Separator(), labelOnlinePlayers);
    }

    public void toggleRoomControls(boolean isInRoom)
    {
        controlsCreate.setVisible(!isInRoom);
        controlsCreate.setManaged(!isInRoom);
        controlsOpen.setVisible(isInRoom);
        controlsOpen.setManaged(isInRoom);

        // The list is cleared only when leaving, so it starts empty the next time a room is
        // entered.
        if(!isInRoom)
            controlsOpen.clearPlayers();
    }

    public void updateOnlinePlayersCount(int count)
    {
        labelOnlinePlayers.setText(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " " + count);
    }

    public void updateCurrentDeckFileName()
    {
        updateCurrentDeckFileName(false);
    }

    public void updateCurrentDeckFileName(boolean showAsterisk)
    {
        // With showAsterisk, a single * is put before the name; the name is read again from
        // Settings on each call.
        fieldCurrentDeck.setText((showAsterisk ? "*" : "") + Settings.INSTANCE.getCurrentPlayDeck().getSourceFileName());
    }

    public void setDeckLoadButtonEnabled(boolean set)
    {
        buttonDeckLoad.setDisable(!set);
    }

    /**
     * Returns the disable flag set by setDeckLoadButtonEnabled, which is true while loading is
     * blocked.
     */
    public boolean isDeckLoadButtonDisabled()
    {
        return buttonDeckLoad.isDisable();
    }

    public RoomsControlsCreate getControlsCreate()
    {
        return controlsCreate;
    }

    public RoomsControlsOpen getControlsOpen()
    {
        return controlsOpen;
    }

    public VBox getNode()
    {
        return node;
    }
}
