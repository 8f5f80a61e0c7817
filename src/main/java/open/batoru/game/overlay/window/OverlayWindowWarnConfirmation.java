/*
 * Shows a warning window whose text is the given description followed by a standard warning line,
 * with a yes button and a no button. Yes reports true and no reports false to the handler set
 * through setOnConfirm. Until a handler is set, both buttons do nothing. dispose drops the handler
 * together with the parent window's own cleanup.
 */
package open.batoru.game.overlay.window;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import open.batoru.parsers.LanguageParser;

public class OverlayWindowWarnConfirmation extends OverlayWindow
{
    /**
     * Null until setOnConfirm is called and again after dispose; both button actions check for
     * that.
     */
    private WindowOnConfirmedHandler handler;
    
    public OverlayWindowWarnConfirmation(String description)
    {
        super(LanguageParser.getString("UI_GAME_WINDOW_WARN_TITLE"), description + "\n" + LanguageParser.getString("UI_GAME_WINDOW_WARN_DESC"));
        
        final VBox containerButtons = new VBox();
        containerButtons.setAlignment(Pos.CENTER);
        containerButtons.setSpacing(50);
        
        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES"));
        final Button buttonCancel = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));
        
        getConfirmButton().setOnAction((ActionEvent e) ->
        {
            if (this.handler != null)
                this.handler.handle(true);
        });

        // The cancel button is built locally, and only the handler it reports to is kept as state.
        buttonCancel.setOnAction((ActionEvent e) ->
        {
            if (this.handler != null)
                this.handler.handle(false);
        });
        
        addWindowButton(buttonCancel);
    }
    
    public void setOnConfirm(WindowOnConfirmedHandler handler)
    {
        this.handler = handler;
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
        
        // Cleared after the parent's dispose so the window stops holding the handler and anything
        // its lambda captured.
        this.handler = null;
    }
    
    @FunctionalInterface
    public interface WindowOnConfirmedHandler
    {
        public void handle(boolean success);
    }
}
