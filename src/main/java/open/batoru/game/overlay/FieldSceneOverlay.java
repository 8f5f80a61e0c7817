/*
 * Builds the JavaFX overlay that sits over the game field: a root StackPane with the card preview,
 * a padded field overlay and a report button, plus screens that are added or removed as the game
 * state changes. Game nodes go into the field overlay once, through initGameNodes. Message, black,
 * win and disconnect screens and the report window are placed into root, and replaced ones are
 * disposed. Root and the inner containers do not pick on bounds, so clicks on their empty areas
 * reach the nodes beneath. dispose releases the screens it created and clears the containers.
 */
package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.overlay.effects.OverlayEffectsSidebar;
import open.batoru.game.overlay.log.OverlayGameLog;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowReport;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class FieldSceneOverlay implements Disposable {
	
	/**
	 * Child order sets stacking: later children are drawn above earlier ones, which the insert
	 * positions below rely on.
	 */
	private final StackPane root = new StackPane();
	private final OverlayCardPreview cardPreview = new OverlayCardPreview();
	private final StackPane fieldOverlay = new StackPane();
	private final VBox containerWindows = new VBox();
	private final OverlayEffectsSidebar effectsSideBar = new OverlayEffectsSidebar();
	private final Pane effectsPane = new Pane();
	private final OverlayGameLog gameLog = new OverlayGameLog();
	private final OverlayGameControls gameControls = new OverlayGameControls();
	/**
	 * Exists only while at least one spectator is reported by updateSpectatorControls.
	 */
	private OverlaySpecControls specControls;
	private final Button buttonReport;
	private OverlayWindowReport windowReport;
	private final StackPane blackScreen = new StackPane();
	private OverlayWinScreen winScreen;
	private OverlayDisconnectedScreen disconnectedScreen;
	private OverlayGameMessage gameMessage;
	
	public FieldSceneOverlay() {
		root.setPickOnBounds(false);
		fieldOverlay.setPadding(new Insets(5));
		fieldOverlay.setPickOnBounds(false);
		StackPane.setMargin(fieldOverlay, new Insets(0, 0, 0, 265));
		UtilDispose.TEMP.attachChildDisposeListener(fieldOverlay);
		effectsPane.setPickOnBounds(false);
		containerWindows.setAlignment(Pos.TOP_CENTER);
		containerWindows.setPadding(new Insets(5));
		containerWindows.setSpacing(15);
		containerWindows.setMaxWidth(700);
		containerWindows.setPickOnBounds(false);
		UtilDispose.TEMP.attachChildDisposeListener(containerWindows);
		StackPane.setAlignment(gameControls, Pos.CENTER_RIGHT);
		StackPane.setAlignment(gameLog, Pos.CENTER_RIGHT);
		// The negative right margin pushes the log 375 px past the field overlay's right edge.
		StackPane.setMargin(gameLog, new Insets(0, -375, 0, 0));
		StackPane.setAlignment(effectsSideBar, Pos.CENTER_LEFT);
		StackPane.setAlignment(cardPreview, Pos.CENTER_LEFT);
		buttonReport = OverlayWindow.createButton("\uD83D\uDEA9 " + LanguageParser.getString("UI_GAME_REPORT_BUTTON"));
		buttonReport.setMinWidth(120);
		buttonReport.setOnAction(e -> {
			toggleReportWindow();
		});
		StackPane.setAlignment(buttonReport, Pos.TOP_RIGHT);
		StackPane.setMargin(buttonReport, new Insets(5, 80, 0, 0));
		root.getChildren().addAll(cardPreview, fieldOverlay, buttonReport);
		blackScreen.setBackground(UIConst.Style.BACKGROUND_BLACK_SCREEN);
	}
	
	/**
	 * Alternates on each call: the first creates the window and adds it 100 px from the top, the
	 * next disposes and removes it.
	 */
	public void toggleReportWindow() {
		if (windowReport == null) {
			windowReport = new OverlayWindowReport();
			StackPane.setAlignment(windowReport, Pos.TOP_CENTER);
			StackPane.setMargin(windowReport, new Insets(100, 0, 0, 0));
			root.getChildren().add(windowReport);
		}
		else {
			windowReport.dispose();
			root.getChildren().remove(windowReport);
			windowReport = null;
		}
	}
	
	public void showGameMessage(String message) {
		showGameMessage(message, true);
	}
	
	public void showGameMessage(String message, boolean playAnimation) {
		FX.run(() -> {
			if (gameMessage != null) {
				gameMessage.stopAnimation();
				root.getChildren().remove(gameMessage);
			}
			// A null or blank message only clears the current one; hideDisconnectedScreen and
			// dispose use this to remove it.
			if (message == null ||
				message.isBlank()) {
				gameMessage = null;
				return;
			}
			// Added last, so the message is drawn above the other root children.
			gameMessage = new OverlayGameMessage(message);
			root.getChildren().add(gameMessage);
			if (playAnimation)
				gameMessage.playAnimation();
		});
	}
	
	public void initGameNodes() {
		// The presence of effectsPane marks earlier setup; without this check a second call would
		// add the same nodes twice, which JavaFX rejects.
		if (fieldOverlay.getChildren().contains(effectsPane))
			return;
		fieldOverlay.getChildren().addAll(effectsSideBar, effectsPane, containerWindows, gameLog, gameControls);
	}
	
	public void updateSpectatorControls(int specCount) {
		// The first positive count creates the controls and widens the report button's right
		// margin from 80 to 180. Later positive counts only update the number. Negative counts
		// match neither branch and change nothing.
		if (specCount > 0) {
			if (specControls == null) {
				specControls = new OverlaySpecControls();
				StackPane.setAlignment(specControls, Pos.CENTER_RIGHT);
				StackPane.setMargin(specControls, new Insets(0, 75, 0, 0));
				fieldOverlay.getChildren().add(specControls);
				StackPane.setMargin(buttonReport, new Insets(5, 180, 0, 0));
			}
			specControls.setSpecCount(specCount);
		}
		else if (specCount == 0 &&
				 specControls != null) {
			fieldOverlay.getChildren().remove(specControls);
			specControls.dispose();
			specControls = null;
			StackPane.setMargin(buttonReport, new Insets(5, 80, 0, 0));
		}
	}
	
	public void showBlackScreen(boolean set) {
		if (set &&
			!root.getChildren().contains(blackScreen))
			root.getChildren().add(root.getChildren().indexOf(buttonReport), blackScreen);
		else if (!set &&
				 root.getChildren().contains(blackScreen)) {
			root.getChildren().remove(blackScreen);
			// Drops whatever callers placed into the node returned by getBlackScreenNode.
			blackScreen.getChildren().clear();
		}
	}
	
	public StackPane getBlackScreenNode() {
		return blackScreen;
	}
	
	public void showWinScreen(String message, String subtitle) {
		if (winScreen != null)
			hideWinScreen();
		// A null message therefore only hides an existing win screen.
		if (message == null)
			return;
		winScreen = new OverlayWinScreen(message, subtitle);
		// addFirst places it behind every other root child.
		root.getChildren().addFirst(winScreen);
		gameControls.disableControls(true);
		FX.run(() -> {
			containerWindows.getChildren().clear();
			OverlayWindow.clearWindows();
		});
	}
	
	public void hideWinScreen() {
		// Expects a win screen to be showing, since winScreen is used without a null check.
		winScreen.dispose();
		root.getChildren().remove(winScreen);
		winScreen = null;
	}
	
	public OverlayWinScreen getWinScreen() {
		return winScreen;
	}
	
	public void showDisconnectedScreen() {
		// Never stacks a second disconnect screen, nor shows one over a win screen.
		if (disconnectedScreen != null ||
			winScreen != null)
			return;
		showGameMessage(LanguageParser.getString(Game.getCurrentGame().getFakeReceiver() == null ?
													 "UI_GAME_MESSAGE_DISCONNECT" : "UI_GAME_MESSAGE_DISCONNECT_SPEC"));
		disconnectedScreen = new OverlayDisconnectedScreen();
		root.getChildren().addFirst(disconnectedScreen);
		disconnectedScreen.startCountdownTimer();
		// Controls are disabled as a group, then surrender alone is re-enabled.
		gameControls.disableControls(true);
		gameControls.getButtonSurrender().setDisable(false);
	}
	
	public void hideDisconnectedScreen() {
		if (disconnectedScreen == null)
			return;
		showGameMessage(null);
		disconnectedScreen.dispose();
		root.getChildren().remove(disconnectedScreen);
		disconnectedScreen = null;
		gameControls.disableControls(false);
		// The blanket enable above would also re-enable retire, so it is turned off again once
		// retire has been used.
		if (Game.getCurrentGame().getGameRules().wasRetireUsed())
			gameControls.getButtonRetire().setDisable(true);
	}
	
	public OverlayDisconnectedScreen getDisconnectedScreen() {
		return disconnectedScreen;
	}
	
	public OverlayEffectsSidebar getEffectsSidebar() {
		return effectsSideBar;
	}
	
	public OverlayGameLog getGameLog() {
		return gameLog;
	}
	
	public OverlayGameControls getGameControls() {
		return gameControls;
	}
	
	public StackPane getRootNode() {
		return root;
	}
	
	public StackPane getNode() {
		return fieldOverlay;
	}
	
	public VBox getWindowsNode() {
		return containerWindows;
	}
	
	public Pane getEffectsPane() {
		return effectsPane;
	}
	
	public OverlayCardPreview getCardPreview() {
		return cardPreview;
	}
	
	public void setReportButtonVisible(boolean set) {
		buttonReport.setVisible(set);
		// Clearing managed as well removes the button from layout, not just from view.
		buttonReport.setManaged(set);
	}
	
	@Override
	public void dispose() {
		// Message and black screen are cleared first through their usual paths. Screens created on
		// demand are then disposed, and the containers are cleared last.
		showGameMessage(null);
		showBlackScreen(false);
		buttonReport.setOnAction(null);
		if (windowReport != null) {
			windowReport.dispose();
			windowReport = null;
		}
		if (winScreen != null) {
			winScreen.dispose();
			winScreen = null;
		}
		if (disconnectedScreen != null) {
			disconnectedScreen.dispose();
			disconnectedScreen = null;
		}
		cardPreview.dispose();
		effectsPane.getChildren().clear();
		containerWindows.getChildren().clear();
		OverlayWindow.clearWindows();
		fieldOverlay.getChildren().clear();
		specControls = null;
	}
	
}
