/*
 * A card-picking window that shows empty card-back slots, a picked counter and a confirm button
 * whose text and enabled state follow the number of picks. The caller reports each change through
 * updatePickedCount. That method lights the slots, checks the picker's condition, updates the
 * counter and, when auto-confirm is on, may fire confirm by itself. forceFakeChoice enables the
 * button before the base class fires it.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.data.ability.AbilityConst;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowCard extends OverlayWindow {

    private final List<ImageView> listCardImages = new ArrayList<>();
    private boolean autoConfirm;
    private final int minPicks;
    private final int maxPicks;
    private final AbilityConst.ChoiceLogic choiceLogic;
    /**
     * Kept without the counter line, so it can be rebuilt with a new count or restored when the
     * counter is hidden.
     */
    private final String description;
    private boolean showPickedCount = true;

    private String buttonTextContinue = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONTINUE");
    private String buttonTextSkip = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");

    public OverlayWindowCard(String title, String description, int minPicks, int maxPicks) {
        this(title, description, minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCard(String title, String description, int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic) {
        // The counter line appears only when maxPicks exceeds minPicks and maxPicks is not 100:
        // min 1 and max 3 put "0 / 3" above the description.
        super(title, (maxPicks > minPicks && maxPicks != 100 ? "0 / " +  maxPicks + "\n" : "") + (description != null ? description : ""));

        this.description = description;

        HBox boxCards = new HBox();
        boxCards.setAlignment(Pos.CENTER);
        boxCards.setSpacing(10);

        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.choiceLogic = choiceLogic;

        // Slots exist only when at least two picks are required. Min 2 and max 4 give two slots, a
        // separator and two optional slots, while min 1 gives no slots.
        if (minPicks > 1) {
            for (int i = 0; i < minPicks; i++) {
                boxCards.getChildren().add(createOverlayCardImage());
            }

            if (maxPicks > minPicks && maxPicks != 100) {
                boxCards.getChildren().add(new Separator(Orientation.VERTICAL));

                for (int i = minPicks; i < maxPicks; i++) {
                    boxCards.getChildren().add(createOverlayCardImage());
                }
            }
        }

        // A required pick starts with a disabled Continue button; an optional pick starts with an
        // enabled Skip button.
        getConfirmButton().setText(minPicks > 0 ? buttonTextContinue : buttonTextSkip);

        if (minPicks > 0)
            getConfirmButton().setDisable(true);

        getContentNode().getChildren().add(boxCards);
    }

    public void setConfirmButtonText(String textContinue, String textSkip) {
        // Chooses the new text by comparing against the old continue text, so the fields must be
        // overwritten only after this line.
        getConfirmButton().setText(getConfirmButton().getText().equals(buttonTextContinue) ? textContinue : textSkip);
        buttonTextContinue = textContinue;
        buttonTextSkip = textSkip;
    }

    private ImageView createOverlayCardImage() {
        ImageView imageCard = new ImageView(ImageCache.INSTANCE.getMainCardBackImage());
        imageCard.setFitWidth(44.099999999999994);
        imageCard.setFitHeight(60.9);

        Rectangle clip = new Rectangle(44.099999999999994, 60.9);
        clip.setArcWidth(6.3); // TODO: value based on resolution?
        clip.setArcHeight(6.3);
        imageCard.setClip(clip);

        imageCard.setOpacity(0.75);

        listCardImages.add(imageCard);

        return imageCard;
    }

    public void setAutoConfirm(boolean set) {
        // Stays off unless the user setting allows it, whatever the caller passes.
        autoConfirm = Settings.INSTANCE.shouldAutoConfirmChosenCards() && set;
    }

    public void setShowPickedCount(boolean set) {
        showPickedCount = set;

        if (!showPickedCount)
            updateDescriptionText(description);
    }

    public void updatePickedCount(int newPickedCount) {
        updatePickedCount(newPickedCount, null);
    }

    public void updatePickedCount(int newPickedCount, CardPicker picker) {
        // The first newPickedCount slots are lit and the rest dimmed. Counts past the slots light
        // them all.
        for (int i = 0; i < listCardImages.size(); i++) {
            listCardImages.get(i).setOpacity(i < newPickedCount ? 1 : 0.75);
        }

        // Valid when there is no picker or no condition, when nothing is picked for an optional
        // choice, or once the picks reach minPicks and the condition accepts the picked list.
        boolean isConditionValid = picker == null
                || picker.getCondition() == null
                || minPicks == 0 && newPickedCount == 0
                || newPickedCount >= minPicks && picker.getCondition().isValid(picker.getPickedCardIndexList());

        if (minPicks == 0) {
            getConfirmButton().setText(newPickedCount > 0 ? buttonTextContinue : buttonTextSkip);
        }

        // With BOOLEAN logic, only exactly minPicks or exactly maxPicks enables confirm: min 0 and
        // max 3 accept 0 or 3 picks but not 1 or 2. Otherwise confirm is disabled below a required
        // minimum or above maxPicks.
        getConfirmButton().setDisable(!isConditionValid || (choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN
            ? (minPicks > 0 && newPickedCount < minPicks) || newPickedCount > maxPicks
            : newPickedCount != minPicks && newPickedCount != maxPicks));

        // Fires as soon as the minimum is met, for example on the second pick when min is 2.
        // BOOLEAN windows always wait for a click.
        if (autoConfirm && choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN && newPickedCount >= minPicks && isConditionValid)
            getConfirmButton().fire();

        if (showPickedCount && maxPicks > minPicks && maxPicks != 100)
            updateDescriptionText(newPickedCount +  " / " + maxPicks + "\n" + (description != null ? description : ""));
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // Button.fire() does nothing on a disabled button, so confirm is enabled first for the
        // forced choice.
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }
}
