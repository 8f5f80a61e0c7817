/*
 * Shows replay controls: a vertical speed slider, a "current / final" action counter, fast-forward
 * and step-mode checkboxes, and play/pause and stop buttons made with
 * OverlayGameControls.createButton. Slider values are inverted into the current game's speed
 * multiplier. Play/pause and step mode toggle the action queue's pause, and setCurrentOrder
 * updates the counter after each action and re-pauses in step mode. The constructor adds a
 * stage-wide key filter that maps space to play/pause; dispose removes it along with the slider
 * listener and the handlers.
 */
package open.batoru.game.overlay;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * The controls seen in GUI when viewing a replay of a finished game.
 */
public class OverlayReplayControls extends StackPane implements Disposable {

    /**
     * The slider runs from 0.1 to 1.0, with the higher end labelled faster.
     */
    private static final double ANI_SPEED_MIN = 0.1;
    private static final double ANI_SPEED_MAX = 1.0;
    
    private final Slider sliderGameSpeed;
    private ChangeListener<Number> listenerSlider;
    private final Button buttonPlayPause;
    private final Button buttonStop;
	private final Text textActionCounter;
    private final CheckBox checkBoxFastForwardMode;
    private final CheckBox checkBoxStepMode;
    
    private final int finalOrder;
    private EventHandler<KeyEvent> keyEventFilter;
    
	public OverlayReplayControls(int finalOrder) {
        this.finalOrder = finalOrder;
		setMaxWidth(75);
		setPickOnBounds(false);
		
		VBox boxControls = new VBox();
		boxControls.setAlignment(Pos.CENTER_LEFT);
		boxControls.setSpacing(10);
		boxControls.setPickOnBounds(false);
		
		// Inverts the saved animation speed as 1.1 minus speed, then clamps it to the range. For
		// example, 0.3 gives 0.8, and 1.5 gives -0.4, which is clamped to 0.1.
		sliderGameSpeed = new Slider(ANI_SPEED_MIN, ANI_SPEED_MAX, Math.max(ANI_SPEED_MIN, Math.min(ANI_SPEED_MAX, (1 + ANI_SPEED_MIN) - Settings.INSTANCE.getAnimationSpeed())));
		sliderGameSpeed.setShowTickLabels(true);
		sliderGameSpeed.setShowTickMarks(true);
		sliderGameSpeed.setSnapToTicks(true);
		sliderGameSpeed.setMinorTickCount(8);
		// Major ticks fall every 0.45, at 0.1, 0.55 and 1.0. Eight minor ticks between majors make
		// 0.05 steps, and snapping keeps values on those steps.
		sliderGameSpeed.setMajorTickUnit((ANI_SPEED_MAX - ANI_SPEED_MIN) / 2);
		sliderGameSpeed.setMinHeight(400);
		sliderGameSpeed.setOrientation(Orientation.VERTICAL);
		sliderGameSpeed.setLabelFormatter(new StringConverter<Double>() {
			@Override
			public String toString(Double aDouble) {
				// Only the exact endpoints get a label; the middle major tick is left blank.
				return aDouble == ANI_SPEED_MIN ? LanguageParser.getString("UI_SETTINGS_SPEED_SLOWER") : aDouble == ANI_SPEED_MAX ? LanguageParser.getString("UI_SETTINGS_SPEED_FASTER") : "";
			}

			@Override
			public Double fromString(String s) {
				return null;
			}
		});
		// Kept in a field so dispose can remove this same listener instance.
		listenerSlider = (ov, oldValue, newValue) -> {
			adjustGameSpeed(newValue.doubleValue());
		};
		sliderGameSpeed.valueProperty().addListener(listenerSlider);
		
		textActionCounter = new Text("0 / " + finalOrder);
		textActionCounter.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));			
		textActionCounter.setFill(Color.WHITE);
		
		checkBoxFastForwardMode = new CheckBox("\u23e9");
		checkBoxFastForwardMode.setTextFill(Color.WHITE);
		
		checkBoxStepMode = new CheckBox(LanguageParser.getString("UI_REPLAY_STEP_MODE"));
		checkBoxStepMode.setTextFill(Color.WHITE);
		
		buttonPlayPause = OverlayGameControls.createButton("\u23f8");
		buttonPlayPause.setOnAction(e -> {
            // Ignored once a win screen exists.
            if(UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

			Game.getCurrentGame().getActionQueue().togglePause();

			// Outside step mode the text swaps between the two glyphs on each press, and the
			// fast-forward handler reads that text as the play state. In step mode the text is
			// left alone.
			if(!checkBoxStepMode.isSelected()) {
                buttonPlayPause.setText(buttonPlayPause.getText().equals("\u23f8") ? "\u23f5" : "\u23f8");
            }
		});

		checkBoxStepMode.setOnAction(e -> {
            // Sets the text from the checkbox alone, whatever the queue's pause state is.
            buttonPlayPause.setText(checkBoxStepMode.isSelected() ? "\u23ed" : "\u23f5");
        });
		
		checkBoxFastForwardMode.setOnAction(e -> {
            if(UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

            if(checkBoxFastForwardMode.isSelected()) {
                sliderGameSpeed.setDisable(true);
                // Fast-forward disables the slider and sets 0.01, below the 0.1 the slider can
                // reach. Unchecking fires play/pause if the text is the initial glyph, then
                // restores the multiplier from the slider.
                Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01); //100x speed
            } else {
                if(buttonPlayPause.getText().equals("\u23f8")) {
                    buttonPlayPause.fire();
                }

                sliderGameSpeed.setDisable(false);
                adjustGameSpeed(sliderGameSpeed.getValue());
            }
        });
		
		buttonStop = OverlayGameControls.createButton("\u23f9");
		buttonStop.setOnAction(e -> {
            if(UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) return;

            // Both buttons are disabled so stop can't be repeated. The queue is stopped only when
            // the current task ends, and runLater moves closeGame onto the FX thread.
            buttonPlayPause.setDisable(true);
            buttonStop.setDisable(true);
            Game.getCurrentGame().getActionQueue().setOnNextTaskEnd(() -> {
                Game.getCurrentGame().getActionQueue().stop();
                Platform.runLater(() ->
                        UI.getTabGame().closeGame(false));
            });
		});
		
		boxControls.getChildren().addAll(checkBoxFastForwardMode, sliderGameSpeed, textActionCounter, checkBoxStepMode, buttonPlayPause, buttonStop);
		this.getChildren().add(boxControls);

        // Add key event handler
        keyEventFilter = e -> {
            // A stage-level filter sees space before any focused control. Consuming it keeps a
            // focused button from also reacting.
            if(e.getCode() == KeyCode.SPACE && UI.getCurrentTab() == UI.getTabGame()) {
                buttonPlayPause.fire();
                e.consume();
            }
        };
        Main.getStage().addEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
	}

	private void adjustGameSpeed(double newValue) {
        // Example: slider 1.0 gives multiplier 0.1 and slider 0.1 gives 1.0; with fast-forward's
        // 0.01 marked as 100x, a smaller multiplier means faster play.
        Game.getCurrentGame().getGameSpeedController().setMultiplier((1 + ANI_SPEED_MIN) - newValue);
    }
	
	public void setCurrentOrder(int orderId) {
		textActionCounter.setText(orderId + " / " + finalOrder);

		// togglePause flips the queue's state, so this pauses only if the queue is running when
		// the action is reported.
		if(checkBoxStepMode.isSelected()) {
		    // Step mode: pause again after each action
		    Game.getCurrentGame().getActionQueue().togglePause();
        }
	}
	
	@Override
	public void dispose() {
		buttonPlayPause.setOnAction(null);
		buttonStop.setOnAction(null);
		checkBoxStepMode.setOnAction(null);
		checkBoxFastForwardMode.setOnAction(null);
		sliderGameSpeed.valueProperty().removeListener(listenerSlider);
		listenerSlider = null;
		Main.getStage().removeEventFilter(KeyEvent.KEY_PRESSED, keyEventFilter);
		keyEventFilter = null;
	}
}
