/*
 * Lets the player send a written problem report from the game overlay. The window adds a text
 * area; pressing send cuts the message to 500 characters and joins the last 15 log lines, cut to
 * 2048 characters. It posts both, with the game id and username, as a URL-encoded form to the
 * report service on a separate thread. The reply is handled back on the JavaFX thread: success
 * clears the text and toggles the window, and any other outcome shows an error alert.
 */
package open.batoru.game.overlay.window;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayWindowReport extends OverlayWindow
{
    /**
     * Characters past this count are dropped before sending, e.g. a 620-character entry is sent as
     * its first 500.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;
    /**
     * Cap on the joined log text, applied after joining, so a cut can fall in the middle of a
     * line.
     */
    private static final int MAX_LOG_LENGTH = 2048;
    
    private final TextArea textArea = new TextArea();
    
    public OverlayWindowReport()
    {
        super(LanguageParser.getString("UI_GAME_REPORT_BUTTON"), "", "border3", "border3");
        setMaxHeight(250);
        
        this.textArea.setPromptText(LanguageParser.getString("UI_GAME_REPORT_MESSAGE_HINT"));
        VBox.setMargin(this.textArea, new Insets(0, 20, 0, 20));
        getContentNode().getChildren().add(this.textArea);
        
        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SEND"));
        getConfirmButton().setOnAction((ActionEvent e) ->
        {
            // With nothing typed, no request is made; the button only toggles the report window.
            if (this.textArea.getLength() == 0)
            {
                UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
                return;
            }
            final String message = this.textArea.getText(0, Math.min(MAX_MESSAGE_LENGTH, this.textArea.getLength()));
            
            String log;
            // A null result sends the log field as an empty string rather than failing.
            final List<String> lastLogMessages = Log.readLastMessages(15);
            if (lastLogMessages != null)
            {
                log = String.join("\n", lastLogMessages);
                if (log.length() > MAX_LOG_LENGTH)
                    log = log.substring(0, MAX_LOG_LENGTH);
            }
            else
                log = "";
            
            // The game id goes in as is, while the text fields are URL-encoded with UTF-8 so an
            // '&' or '=' typed by the player cannot split the form into extra fields.
            final String data = "gameId=" + Game.getCurrentGame().getGameId()
                    + "&username=" + URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8)
                    + "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8)
                    + "&log=" + URLEncoder.encode(log, StandardCharsets.UTF_8);
            // Blocks a second send while this one is in flight; the finally block below turns it
            // back on.
            getConfirmButton().setDisable(true);
            // The HTTP call runs off the JavaFX thread so the UI keeps responding while it waits.
            new Thread(() ->
            {
                final HTTPPostRequest request = new HTTPPostRequest();
                try
                {
                    final Properties props = request.send(Settings.INSTANCE.getServiceURL() + "/game/service/report.php", data);

                    final String responseCode = props.getProperty("response");
                    // Alerts and control changes must happen on the JavaFX thread, so the result
                    // is passed back through runLater.
                    Platform.runLater(() ->
                    {
                        // Only the exact code "!1" counts as success; null or any other code is
                        // shown in the error alert.
                        if (responseCode != null && responseCode.equals("!1"))
                        {
                            new Alert(Alert.AlertType.INFORMATION, LanguageParser.getString("UI_ALERT_REPORT_SUCCESS"), new ButtonType[0]).show();

                            this.textArea.clear();
                            UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
                        }
                        else
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPORT_FAIL") + "\n\nResponse code: " + responseCode, new ButtonType[0]).show();
                    });
                }
                catch (IOException | InterruptedException ex)
                {
                    Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPORT_FAIL"), new ButtonType[0]).show());
                }
                finally
                {
                    // Runs after success and after a caught failure alike, so the button is
                    // re-enabled in both cases.
                    Platform.runLater(() -> getConfirmButton().setDisable(false));
                }
            }).start();
        });
    }
}
