/*
 * Game log row that names the phase the game has just advanced to, in bold white 10-point text in
 * the UI font with one pixel of padding.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.GameConst;
import open.batoru.parsers.LanguageParser;

public class LogEntryAdvancePhase extends LogEntry
{
    public LogEntryAdvancePhase(final GameConst.GamePhase phase)
    {
        setPadding(new Insets(1));
        final Text text = new Text(phase.getLongLabel());
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
        text.setFill(Color.WHITE);
        getChildren().addAll(text);
    }
}
