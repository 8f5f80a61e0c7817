/*
 * Builds a side panel that sits over a faint gradient and holds three vertical groups. The top
 * group has the turn count, the elapsed time and the log, chat and surrender buttons; the middle
 * has the turn arrows, the phase text and the next-phase and retire buttons; the bottom has a
 * waiting indicator. The button handlers forward to the current Game's player control. Surrender
 * instead sends a network packet, and its reply either ends the game or re-enables the button.
 * Callers update the display through the setters, while a one-thread scheduler counts game seconds
 * and posts the text to the JavaFX thread. dispose stops the timer and animations and detaches the
 * handlers.
 */
package open.batoru.game.overlay;

import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionGameEnd;
import open.batoru.game.animations.AnimationUITextFlash;
import open.batoru.networking.connection.GameSendPlayerSurrenderAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * The left/right side in field view with controls such as end turn, retire,
 * game/player status etc.
 */
public class OverlayGameControls extends StackPane implements Disposable {

	private final Text textTurnCount;
	private final Text textGameDuration;
	private final Button buttonLogGame;
	private final Button buttonChat;
	private final Text textCurrentPhase;
	private final Text textTurnPlayerArrowTop;
	private final Text textTurnPlayerArrowBottom;
	private final Button buttonSurrender;
	private final Button buttonNextPhase;
	private final Button buttonRetire;
	
	private final Text textWaitServerRequest;
	
	private final StackPane gradient;
	
	/**
	 * Incremented on the scheduler thread and read inside the runLater lambda on the FX thread,
	 * hence volatile. Nothing here resets it, so a restarted timer continues from the previous
	 * count.
	 */
	private volatile int gameDuration;
	/**
	 * Null whenever no timer runs; start, stop and the self-stop branch all change it under this
	 * object's monitor.
	 */
	private ScheduledExecutorService executorGameDurationTimer;
	/**
	 * Null while the highlight is off. aniPhaseButtonFlash and aniGradientFlash are set and
	 * cleared together, so setPhaseButtonHighlight tests only this one.
	 */
	private AnimationUITextFlash aniPhaseButtonFlash;
	private RotateTransition aniWaitServerRequestRotate;
	private FadeTransition aniGradientFlash;
	/**
	 * Epoch millis of the last accepted next-phase click; it starts at 0, so the first click
	 * always passes the cooldown.
	 */
	private long lastNextPhaseClick;
	
	private static final int NEXT_PHASE_BUTTON_COOLDOWN = 300; // ms
	
	public OverlayGameControls() {

		gradient = new StackPane();
		
		setMaxWidth(200);
		// Empty areas of the panel let mouse events fall through to the field beneath; only
		// visible children take clicks.
		setPickOnBounds(false);

		//Container top
		VBox containerTop = new VBox();
		containerTop.setAlignment(Pos.TOP_CENTER);
		containerTop.setSpacing(5);
		containerTop.setPickOnBounds(false);

		//Turn count
		textTurnCount = new Text();
		textTurnCount.setTextAlignment(TextAlignment.CENTER);
		textTurnCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));			
		textTurnCount.setFill(Color.KHAKI);

		//Game duration
		textGameDuration = new Text();
		textGameDuration.setTextAlignment(TextAlignment.CENTER);
		textGameDuration.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
		textGameDuration.setFill(Color.KHAKI);
		
		//buttons
		VBox boxButtons = new VBox();
		boxButtons.setAlignment(Pos.CENTER);
		boxButtons.setSpacing(10);
		boxButtons.setPickOnBounds(false);

		//Game Log button
		buttonLogGame = createButton("\ud83d\udcdc");
		buttonLogGame.setOnAction(e -> UI.getTabGame().getFieldSceneOverlay().getGameLog().toggle());

		//TODO Game chat button
		buttonChat = createButton("\ud83d\udcac");
		buttonChat.setDisable(true);

		//Surrender button
		buttonSurrender = createButton("\ud83e\udd1d");
		buttonSurrender.setOnAction(e -> {
			// Surrender is ignored while a fake receiver is set or the game is not IN_PROGRESS.
			if(Game.getCurrentGame().getFakeReceiver() != null || Game.getCurrentGame().getGameState() != Game.GameState.IN_PROGRESS)
				return;
			
			OverlayDisconnectedScreen disconnectedScreen = UI.getTabGame().getFieldSceneOverlay().getDisconnectedScreen();
			
			// When the disconnected screen exists and its default countdown has passed, the game
			// is closed with closeGame(true) and no surrender packet is sent.
			if(disconnectedScreen != null && disconnectedScreen.hasDefaultCountdownTimePassed()) {
				UI.getTabGame().closeGame(true);
				return;
			}
			
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LanguageParser.getString("UI_ALERT_SURRENDER"), ButtonType.YES, ButtonType.NO);
			alert.setHeaderText(LanguageParser.getString("UI_ALERT_SURRENDER_HEADER"));
			alert.showAndWait();
			// showAndWait blocks until the dialog closes. Any result other than YES returns; YES
			// disables the button so it can't be pressed twice while the reply is pending.
			if(alert.getResult().getButtonData() == ButtonType.YES.getButtonData()) {
				buttonSurrender.setDisable(true); // wait until server responds
			} else {
				return;
			}
			
			try {
				GameSendPlayerSurrenderAttempt netSurrender = new GameSendPlayerSurrenderAttempt();
				// The redirect is set before send so the reply is handled, and its filter accepts
				// every packet. A reply with at least two arguments whose first is "!1" ends the
				// game as a loss and hands the second argument to the win screen as replay data;
				// any other reply re-enables the button.
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(netSurrender, pp -> true, pp -> {
					if(pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals("!1")) { // surrender successful
						ActionGameEnd.executeGameEnd(LanguageParser.getString("UI_GAME_WINSCREEN_LOSE"));
						
						UI.getTabGame().getFieldSceneOverlay().getWinScreen().receiveReplayData(pp.getDataArgument(1));
					} else {
						buttonSurrender.setDisable(false);
					}
				});
				
				netSurrender.send();
			} catch (UnknownHostException ex) {
				// If the host can't be resolved, the button is enabled again so the player can
				// retry.
				System.err.println(ex.getMessage());
				buttonSurrender.setDisable(false);
			}
		});

		boxButtons.getChildren().addAll(buttonLogGame, buttonChat, buttonSurrender);

		containerTop.getChildren().addAll(textTurnCount, textGameDuration, boxButtons);

		//Container center
		VBox containerCenter = new VBox();
		containerCenter.setAlignment(Pos.CENTER);
		containerCenter.setSpacing(10);
		containerCenter.setPickOnBounds(false);

		//Turn player arrow
		textTurnPlayerArrowTop = new Text("\u25b2");
		textTurnPlayerArrowTop.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
		textTurnPlayerArrowTop.setFill(Color.KHAKI);
		textTurnPlayerArrowTop.setVisible(false);

		//Current phase text
		textCurrentPhase = new Text();
		textCurrentPhase.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));			
		textCurrentPhase.setFill(Color.KHAKI);

		//next Phase button
		buttonNextPhase = createButton("\u276f\u276f");

		//Retire button
		buttonRetire = createButton("\ud83d\uddd1");
		// Replaces the 16-point font from createButton with a 24-point one, so this glyph draws
		// larger than the other buttons.
		buttonRetire.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 24));

        //Turn player arrow
        textTurnPlayerArrowBottom = new Text("\u25bc");
        textTurnPlayerArrowBottom.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
        textTurnPlayerArrowBottom.setFill(Color.KHAKI);
        textTurnPlayerArrowBottom.setVisible(false);
		
		buttonNextPhase.setOnAction(e -> {
			if(Game.getCurrentGame().getFakeReceiver() != null) return;
			
			long timeClick = System.currentTimeMillis();
			
			// Example: with the last accepted click at 1000, a click at 1200 (diff 200) is dropped
			// and leaves the stamp at 1000, while a click at 1300 (diff 300) is accepted.
			if(timeClick - lastNextPhaseClick >= NEXT_PHASE_BUTTON_COOLDOWN) {
				lastNextPhaseClick = timeClick;
			} else {
				return;
			}
			
			Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
		});

		buttonRetire.setOnAction(e -> {
			if(Game.getCurrentGame().getFakeReceiver() != null) return;
			
			Game.getCurrentGame().getPlayerControl().onManualRetire();
		});

		containerCenter.getChildren().addAll(textTurnPlayerArrowTop, textCurrentPhase, buttonNextPhase, buttonRetire, textTurnPlayerArrowBottom);

		//Container bottom
		VBox containerBottom = new VBox();
		containerBottom.setAlignment(Pos.BOTTOM_CENTER);
		containerBottom.setPadding(new Insets(0, 0, 5, 0));
		containerBottom.setSpacing(10);
		containerBottom.setPickOnBounds(false);
		
		textWaitServerRequest = new Text("\u231b");
		textWaitServerRequest.setTextAlignment(TextAlignment.CENTER);
		textWaitServerRequest.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 26));			
		textWaitServerRequest.setFill(Color.KHAKI);
		textWaitServerRequest.setVisible(false);
		
		containerBottom.getChildren().addAll(textWaitServerRequest);
		
		// Everything
		StackPane controls = new StackPane();
		// The controls are narrower than the panel's 200 max width and aligned right, so the
		// gradient behind them spans the full panel.
		controls.setMaxWidth(75);
		controls.getChildren().addAll(containerTop, containerCenter, containerBottom);
        StackPane.setAlignment(controls, Pos.CENTER_RIGHT);

		// Gradient for player interaction
		gradient.setMouseTransparent(true);
		// The gradient is fixed to the panel's max width of 200, ignores the mouse, and stays at
		// opacity 0 until the highlight animation runs.
		gradient.setMinWidth(getMaxWidth());
		gradient.setMaxWidth(getMaxWidth());
		gradient.setBackground(UIConst.Style.BACKGROUND_OVERLAY_SIDE_GRADIENT);
		gradient.setOpacity(0);
		StackPane.setMargin(gradient, new Insets(-5)); // mask overlay border
		StackPane.setAlignment(gradient, Pos.CENTER_RIGHT);

		// The gradient is added first so it is drawn beneath the controls.
		getChildren().addAll(gradient, controls);
	}

	/**
	 * Shared button factory, also used by OverlayReplayControls. It sets zero padding, a 16-point
	 * font loaded from the fonts folder on each call, a 40x40 preferred size and two style
	 * classes.
	 */
	public static Button createButton(String text) {
		Button button = new Button(text);
		button.setPadding(Insets.EMPTY);
		button.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
		button.setPrefSize(40, 40);
		button.getStyleClass().addAll("button_game_ui", "button_game_ui_bar");
		return button;
	}

	public void setTurnCountNum(int turnCount) {
		// Puts the turn label on one line and a glyph plus the number on the next.
		textTurnCount.setText(LanguageParser.getString("UI_GAME_INFO_TURN") + "\n\u231b " + turnCount);
	}
	
	public void setCurrentPhaseText(String text) {
		textCurrentPhase.setText(text);
	}
	
	/**
	 * Shows or hides the indicator. Repeated true calls keep the running rotation instead of
	 * stacking another; false stops the rotation and drops it. Each cycle turns the glyph from 180
	 * to 0 degrees over one second, repeating without end.
	 */
	public void setWaitingServerRequest(boolean set) {
		textWaitServerRequest.setVisible(set);
		
		if(set) {
			if(aniWaitServerRequestRotate == null) {
				aniWaitServerRequestRotate = new RotateTransition(Duration.millis(1000), textWaitServerRequest);
				aniWaitServerRequestRotate.setCycleCount(Animation.INDEFINITE);
				aniWaitServerRequestRotate.setFromAngle(180);
				aniWaitServerRequestRotate.setToAngle(0);
				aniWaitServerRequestRotate.play();
			}
		} else {
			if(aniWaitServerRequestRotate != null) {
				aniWaitServerRequestRotate.stop();
				aniWaitServerRequestRotate = null;
			}
		}
	}

	/**
	 * true starts the text flash on the button and phase text plus the gradient blink, only if
	 * they aren't already running. false stops both and resets the gradient to opacity 0, because
	 * a stopped FadeTransition leaves the node at whatever opacity it had reached.
	 */
	public void setPhaseButtonHighlight(boolean set) {
		if(set) {
			if(aniPhaseButtonFlash == null) {
				aniPhaseButtonFlash = new AnimationUITextFlash(buttonNextPhase, textCurrentPhase);
				aniPhaseButtonFlash.play();
				aniGradientFlash = newBlinkAnimation(gradient);
				aniGradientFlash.play();
			}
		} else {
			//stop animation and reset text
			if(aniPhaseButtonFlash != null) {
				aniPhaseButtonFlash.stop();
				aniPhaseButtonFlash = null;
				aniGradientFlash.stop();
				aniGradientFlash = null;
				gradient.setOpacity(0);
			}
		}
	}

	/**
	 * Fades from 0 to 0.25 over one second and back, forever, so the gradient never goes above a
	 * quarter opacity.
	 */
	private FadeTransition newBlinkAnimation(Node node) {
		FadeTransition ani = new FadeTransition(Duration.millis(1000), node);
		ani.setAutoReverse(true);
		ani.setCycleCount(Animation.INDEFINITE);
		ani.setFromValue(0.0);
		ani.setToValue(0.25);
		return ani;
	}
	
	public void setActiveTurnPlayerArrow(Game.GamePlayerRole rolePlayer) {
		// The top arrow shows when the given role differs from the local player's role; the bottom
		// arrow takes the opposite visibility, so exactly one is shown.
		textTurnPlayerArrowTop.setVisible(rolePlayer != Game.getCurrentGame().getPlayerRole());
		textTurnPlayerArrowBottom.setVisible(!textTurnPlayerArrowTop.isVisible());
	}
	
	/**
	 * Does nothing if a timer already exists. The first tick comes after one second, then one per
	 * second. Example: gameDuration 3725 formats as 01:02:05 (3725/3600 = 1, 3725/60 = 62 and
	 * 62%60 = 2, 3725%60 = 5).
	 */
	public synchronized void startGameDurationTimer() {
		if(executorGameDurationTimer != null)
			return;
		
		executorGameDurationTimer = Executors.newScheduledThreadPool(1);
		// A local copy is captured so the task compares the field against its own executor, not
		// whatever the field holds later.
		final ScheduledExecutorService executor = executorGameDurationTimer;
		executorGameDurationTimer.scheduleAtFixedRate(() -> {
			if(Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS) {
				gameDuration++;

				// Text must change on the FX thread. The lambda reads gameDuration when it runs,
				// so a delayed update may show a later count.
				Platform.runLater(() -> {
					textGameDuration.setText(String.format("%02d:%02d:%02d",
								gameDuration / 3600, (gameDuration / 60) % 60, gameDuration % 60));
				});
			} else {
				// The timer stops itself once there is no current game or the game is no longer in
				// progress. Clearing the field lets startGameDurationTimer create a new timer; a
				// timer already stopped or replaced on another thread leaves the field alone.
				executor.shutdown();
				synchronized(this) {
					if(executorGameDurationTimer == executor)
						executorGameDurationTimer = null;
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * No-op when no timer exists. After shutdown no new periodic tick starts; the field is cleared
	 * so a later start builds a new executor.
	 */
	public synchronized void stopGameDurationTimer() {
		if(executorGameDurationTimer == null)
			return;
		
		executorGameDurationTimer.shutdown();
		executorGameDurationTimer = null;
	}
	
	public Button getButtonSurrender() {
		return buttonSurrender;
	}
	
	public Button getButtonNextPhase() {
		return buttonNextPhase;
	}
	
	public Button getButtonRetire() {
		return buttonRetire;
	}

	public void disableControls(boolean set) {
		// Only surrender and retire are affected; next-phase, log and chat keep their state.
		buttonSurrender.setDisable(set);
		buttonRetire.setDisable(set);
	}
	
	@Override
	public void dispose() {
		// Stops the timer and both animations, then drops every button handler so clicks after
		// disposal do nothing.
		stopGameDurationTimer();
		setWaitingServerRequest(false);
		setPhaseButtonHighlight(false);
		buttonLogGame.setOnAction(null);
		buttonChat.setOnAction(null);
		buttonSurrender.setOnAction(null);
		buttonNextPhase.setOnAction(null);
		buttonRetire.setOnAction(null);
	}
}
