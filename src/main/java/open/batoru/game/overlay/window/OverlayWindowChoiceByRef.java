/*
 * Shows a choice about an ability together with another card. A row pairs the card of the first
 * ability in listSourceAbilityRef, an arrow, the source ability's card, a curved arrow and the
 * target card in a red rounded frame, with one button per option below. It calls the parent
 * constructor that sets only title and description, then builds this content and appends its
 * buttons to the parent's button list, so the inherited forceFakeChoice picks them by position.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowChoiceByRef extends OverlayWindowChoice {

    private final ImageView imageCardSourceAbilityRef;
    private final ImageView imageCard;
    private final ImageView imageCardSourceAbility;

    public OverlayWindowChoiceByRef(String titleRefType, CardIndex cardIndex, Ability sourceAbility, Ability[] listSourceAbilityRef, List<String> listOptions) {
        // The title puts titleRefType before the localized suffix, and the description puts the
        // localized text before titleRefType in lower case.
        super(
                titleRefType + ' ' + LanguageParser.getString("UI_GAME_WINDOW_REF_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_REF_DESC") + titleRefType.toLowerCase(),
                sourceAbility, listOptions);
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);
        final StackPane containerAbilityRef = new StackPane();
        containerAbilityRef.setMinWidth(87);
        // Only the first entry of listSourceAbilityRef is shown, so the array must hold at least
        // one ability.
        this.imageCardSourceAbilityRef = createCardImage(listSourceAbilityRef[0].getSourceCardIndex());
        containerAbilityRef.getChildren().add(this.imageCardSourceAbilityRef);
        final StackPane containerCardIndex = new StackPane();
        containerCardIndex.setBackground(UIConst.Style.BACKGROUND_RED_DEEP);
        // The one-pixel padding over the red background leaves a red border around the target
        // card, and the clip rounds its corners.
        containerCardIndex.setPadding(new Insets(1));
        final Rectangle clip = new Rectangle(65, 89);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        containerCardIndex.setClip(clip);
        this.imageCard = createCardImage(cardIndex);
        containerCardIndex.getChildren().add(this.imageCard);
        this.imageCardSourceAbility = createCardImage(sourceAbility.getSourceCardIndex());
        container.getChildren().addAll(
                containerAbilityRef,
                createHeaderText("▶", 12, Color.KHAKI),
                this.imageCardSourceAbility,
                createHeaderText("\u2938", 48, Color.RED),   // ⤸
                containerCardIndex);
        // A negative left margin shifts the row left inside the content box.
        VBox.setMargin(container, new Insets(0, 0, 0, -127));
        this.getContentNode().getChildren().add(container);
        // listOptions is iterated with no null check here, so it must not be null.
        for (String option : listOptions) {
            final Button button = this.createButton(option);
            this.getButtonsList().add(button);
            this.addWindowButton(button);
        }
        this.hideConfirmButton();
    }

    /**
     * Builds bold DejaVu text in the given size and colour, used here for the arrow glyphs.
     */
    public static Text createHeaderText(String string, int size, Color color) {
        final Text text = new Text(string);
        text.setFont(Font.font("DejaVu", FontWeight.BOLD, size));
        text.setFill(color);
        return text;
    }

    @Override
    public void dispose() {
        // The constructor used here never sets the parent's imageCard, so the parent's dispose
        // skips it; this method clears the hover handlers of the three images this class created.
        super.dispose();
        this.imageCardSourceAbilityRef.setOnMouseEntered(null);
        this.imageCard.setOnMouseEntered(null);
        this.imageCardSourceAbility.setOnMouseEntered(null);
    }
}
