/*
 * Keeps a count of the cards of each color as cards are added and removed. After each change it
 * rebuilds one Text label per color. Because the map is an EnumMap, the labels follow the enum's
 * order. Counts that reach zero are dropped, so no "X: 0" label is shown.
 */
package open.batoru.ui.deck;

import java.util.EnumMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

/**
 * Counts the main deck cards of each color, e.g. "W: 12", in color order. A card counts once for
 * each of its colors.
 */
public class ColorsCountBar extends HBox
{
	/**
	 * EnumMap iterates in the declaration order of CardColor, which sets the order of the labels.
	 */
	private final Map<CardConst.CardColor, Integer> mapCounts = new EnumMap<>(CardConst.CardColor.class);
	private static final Font TEXT_FONT = Font.font(LanguageParser.getString("UI_FONT"), 10.d);


	public ColorsCountBar()
	{
		this.setSpacing(10.d);
		this.setPadding(new Insets(2.d, 5.d, 0.d, 5.d));
		this.setMinHeight(15.d);

		this.getStyleClass().add("ui_deck_panel");
	}

	public void addCard(Card cardObject){
		this.updateCard(cardObject, 1);
	}

	public void removeCard(Card cardObject){
		this.updateCard(cardObject, -1);
	}

	private void updateCard(Card cardObject, int addCount)
	{
		// A null card changes nothing and leaves the labels as they are.
		if (cardObject == null){
			return;
		}

		// Each of the card's colors changes by addCount. For example, a red and white card adds 1
		// to RED and 1 to WHITE.
		for (CardConst.CardColor color : cardObject.getColor().getValue())
			mapCounts.merge(color, addCount, Integer::sum);
		// Counts at or below zero are removed. Removing a color's last card therefore drops its
		// label instead of showing 0.
		mapCounts.values().removeIf(count -> count <= 0);

		// The labels are rebuilt from scratch each time, so their order always matches the map.
		this.getChildren().clear();
		mapCounts.forEach((color, count) -> {
			Text text = new Text(color.getDisplayShortLabel() + ": " + count);
			text.setFont(TEXT_FONT);
			text.setFill(CardConst.CardColor.utilCardColorToJavaFXColor(color, 1.d, 0.6d));
			this.getChildren().add(text);
		});
	}

	public void clearAll()
	{
		// Both the counts and the labels are reset, so the next addCard starts from an empty bar.
		mapCounts.clear();
		this.getChildren().clear();
	}
}
