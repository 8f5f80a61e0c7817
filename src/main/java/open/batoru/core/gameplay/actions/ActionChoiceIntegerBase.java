package open.batoru.core.gameplay.actions;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoice;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.PacketParser;

/**
 * A choice of a number made on this client: the window's answer is the result, and it goes to
 * the server for the other client's matching ActionPlayerChoiceInteger.
 */
abstract class ActionChoiceIntegerBase extends GameAction<Integer> {

	/**
	 * Shows the window of the choice.
	 */
	protected abstract void showChoice();

	/**
	 * A replay or a catch-up finishes the choice with the value that this client posted, which the
	 * window would read as a button number.
	 */
	@Override
	protected final void dispatch() {
		Integer posted = getPostedChoice(this);
		if (posted != null) {
			finishChoice(posted);
			return;
		}
		showChoice();
	}

	/**
	 * In a replay or a catch-up, the number that this client posted for the action's order, when it
	 * is the order's next entry, else null. The entry stays for postData to take.
	 */
	static Integer getPostedChoice(GameAction<?> action) {
		FakeGameReceiver fakeReceiver = Game.getCurrentGame().getFakeReceiver();
		String recorded = fakeReceiver != null ? fakeReceiver.getNextData(action.getOrderId(), entry -> false) : null;
		return recorded != null && recorded.startsWith("SEL$") ? Integer.valueOf(new PacketParser(recorded).getDataArgument(0)) : null;
	}

	protected void finishChoice(int choice) {
		getDataTable().add(choice);
		postData(String.valueOf(choice));
		setAsCompleted();
	}

	/**
	 * Button i of the window answers with choices.get(i).
	 */
	protected void showChoiceWindow(OverlayWindowChoice window, List<Integer> choices) {
		for (int i = 0; i < window.getButtonsList().size(); i++) {
			final int choice = choices.get(i);
			window.getButtonsList().get(i).setOnAction(event -> {
				OverlayWindow.removeFromFieldOverlay(window);
				finishChoice(choice);
			});
		}
		OverlayWindow.addToFieldOverlay(window);
	}
}
