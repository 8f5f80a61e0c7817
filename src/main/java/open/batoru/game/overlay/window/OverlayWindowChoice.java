/*
 * Asks the player to choose how to use an ability. It shows the ability's source card image and
 * its rendered description, above one button per option, or Yes and No when no options are given.
 * The built-in confirm button is hidden, so only these buttons answer the choice, and
 * forceFakeChoice fires one by its 1-based position.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowChoice extends OverlayWindow {

    private final List<Button> listButtons = new ArrayList<>();
    private ImageView imageCard;

    /**
     * Sets only the title and description and builds no content, buttons or card image, which is
     * why dispose checks imageCard for null; subclasses add their own content and put their
     * buttons in getButtonsList.
     */
    public OverlayWindowChoice(String title, String description, Ability ability, List<String> listOptions) {
        super(title, description);
    }

    public OverlayWindowChoice(String title, Ability ability, List<String> listOptions) {
        // A null title falls back to a localized Use title for constant abilities and an Activate
        // title for all others.
        super(title != null ? title : LanguageParser.getString((ability instanceof ConstantAbility ? "UI_GAME_WINDOW_ABILITY_TITLE_USE" : "UI_GAME_WINDOW_ABILITY_TITLE_ACTIVATE")), null);
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);
        this.imageCard = createCardImage(ability.getSourceCardIndex());
        final WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        // The WebView only renders the parsed description, with JavaScript and the context menu
        // turned off; the description of a constant ability goes through the action replacement
        // form first.
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setMaxSize(300, 80);
        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription((ability instanceof ConstantAbility ? DescriptionParser.getActionReplacementAbilityDescription(ability.getCachedAbilityDescription()) : ability.getCachedAbilityDescription())));
        container.getChildren().addAll(this.imageCard, descriptionWebView);
        this.getContentNode().getChildren().add(container);
        Button button;
        if (listOptions != null && !listOptions.isEmpty()) {
            for (String option : listOptions) {
                button = this.createButton(option);
                this.listButtons.add(button);
                this.addWindowButton(button);
            }
        } else {
            final Button
                    buttonYes = this.createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES")),
                    buttonNo = this.createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));
            this.listButtons.add(buttonYes);
            this.listButtons.add(buttonNo);
            this.addWindowButton(buttonYes);
            this.addWindowButton(buttonNo);
        }
        this.hideConfirmButton();
    }

    /**
     * Returns the live list, so subclasses can append their buttons to it and forceFakeChoice can
     * find them.
     */
    public List<Button> getButtonsList() {
        return this.listButtons;
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // The first choice is a 1-based position, so "1" fires the first button. Input that is out
        // of range or not a number throws, and fire has no effect on a disabled button.
        this.listButtons.get(Integer.parseInt(choices.getFirst()) - 1).fire();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (this.imageCard != null) {
            this.imageCard.setOnMouseEntered(null);
        }
    }
}
