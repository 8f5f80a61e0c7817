/*
 * A row showing one player's name next to a button that asks the given RoomsControlsOpen to start
 * a game with that username; dispose only detaches the button's handler.
 */
package open.batoru.ui.rooms;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UsernameDisplay;

public class OpenRoomPlayerEntry extends HBox implements Disposable
{
    private final String username;
    private final Button buttonOpen;

    public OpenRoomPlayerEntry(RoomsControlsOpen controls, String username)
    {
        this.username = username;

        UsernameDisplay usernameDisplay = new UsernameDisplay(username, Orientation.HORIZONTAL);

        setSpacing(10);
        setAlignment(Pos.CENTER_LEFT);

        buttonOpen = new Button(LanguageParser.getString("UI_ROOM_START_GAME_BUTTON"));
        getChildren().addAll(buttonOpen, usernameDisplay);

        // The lambda captures the constructor's controls and username, so the row needs no further
        // wiring after creation.
        buttonOpen.setOnAction(event -> controls.onActionRoomGameStart(username));
    }

    public String getUsername()
    {
        return username;
    }

    @Override
    public void dispose()
    {
        buttonOpen.setOnAction(null);
    }
}
