/*
 * Game log row reporting that a player took damage: the player's name from the room's player data,
 * followed by a localized message in bold khaki.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.parsers.LanguageParser;

/**
 * The log entry displayed when a player takes damage.
 * The background color depends on whether the damaged player is the user.
 */
public class LogEntryDamage extends LogEntry
{
    public LogEntryDamage(final EventDamage event)
    {
        setPadding(new Insets(5));
        setAlignment(Pos.CENTER_LEFT);

        // The row gets a red tint at 25% alpha when the damaged role is the local user's own role,
        // and a green tint otherwise.
        if (event.getPlayer() == Game.getCurrentGame().getPlayerRole())
            setBackground(new Background(new BackgroundFill(Color.rgb(255,0,0, 0.25), null, null)));
        else
            setBackground(new Background(new BackgroundFill(Color.rgb(0,255,0, 0.25), null, null)));

        // The name is looked up through the current game's room by the damaged role, so a game
        // must be running when the entry is built.
        String username = Game.getCurrentGame().getRoom().getPlayerData(event.getPlayer()).getPlayerName();
        Text text = new Text("\uD83D\uDCA5 " + username + " "  + LanguageParser.getString("UI_GAME_LOG_PLAYER_DAMAGED"));
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        text.setFill(Color.KHAKI);
        getChildren().add(text);
    }
}
