/*
 * Shows a read-only list of the abilities a card has gained, rendered as HTML in a WebView. Each
 * ability adds a marker, chosen by whether the viewing player's role equals the current owner of
 * the ability's source card. It then adds a gained-by line naming that card and the ability's own
 * description. The whole string is parsed once through DescriptionParser.DEFAULT.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowAbilityInfo extends OverlayWindow {

    public OverlayWindowAbilityInfo(List<Ability> listAbilities) {
        super(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_TITLE_VIEW"), null);

        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        // Scripts and the context menu are off; the view only displays parsed text within a
        // maximum area of 400 by 100.
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setMaxSize(400, 100);

        StringBuilder description = new StringBuilder();
        for (Ability ability : listAbilities) {
            // The card name comes from the card reference when there is one, and otherwise from
            // the name cached on the ability.
            description.append(Game.getCurrentGame().getPlayerRole() == ability.getSourceAttachAbility().getSourceCardIndex().getCurrentOwnerSafe() ? "@+|+" : "@-|-")
                    .append(LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY")).append(" `")
                    .append((ability.getSourceAttachAbility().getSourceCardIndex().getCardReference() != null) ? ability.getSourceAttachAbility().getSourceCardIndex().getCardReference().getName() : ability.getCachedSourceCardName())
                    .append("`]@@@")
                    .append(DescriptionParser.getAbilityDescription(ability))
                    .append("@@");
        }

        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(description.toString()));

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CLOSE"));
        getContentNode().getChildren().add(descriptionWebView);
        // Only the viewer closes it; a replay must not answer it.
        setIsInformationWindow();
    }
}
