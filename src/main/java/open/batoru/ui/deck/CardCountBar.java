/*
 * Shows a row of running counts for a deck: one text per card type, one per SIGNI level, and one
 * for cards that can guard. addCard and removeCard apply +1 or −1 through one shared update. The
 * counts are held only inside the Text strings, which are parsed back on each change. A counter
 * disappears from the row when it reaches zero.
 */
package open.batoru.ui.deck;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class CardCountBar extends HBox
{
	private final Map<CardConst.CardType, Text> mapTypeText = new HashMap<>();
	/**
	 * Keyed by SIGNI level. These texts are kept at the front of the row, ahead of the type texts.
	 */
	private final Map<Integer, Text> mapLevelsText = new HashMap<>();
	private Text textGuard;
	private static final Font TEXT_FONT = Font.font(LanguageParser.getString("UI_FONT"), 10.d);


	public CardCountBar()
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
		if (cardObject == null){
			return;
		}

		CardConst.CardType cardType = cardObject.getType();
		if (cardType == CardConst.CardType.LRIG_ASSIST) cardType = CardConst.CardType.LRIG;   // Treat Assist as regular LRIG

		if (mapTypeText.containsKey(cardType))
		{
			Text text = mapTypeText.get(cardType);

			// Only an existing entry is adjusted. A card whose type has no entry yet goes to the
			// else branch.
			int newCount = this.getTextCount(text) + addCount;
			if (newCount > 0){
				text.setText(cardType.getLabel() + ": " + newCount);
			}
			else {
				mapTypeText.remove(cardType);
				this.getChildren().remove(text);
			}
		}
		else {
			// The first card of a type gets a new text that already reads 1.
			Text text = this.newText(cardType.getLabel());
			mapTypeText.put(cardType, text);
			this.getChildren().add(text);
		}


		if (cardType == CardConst.CardType.SIGNI)
		{
			int level = cardObject.getLevel();
			if (mapLevelsText.containsKey(level))
			{
				Text textLevel = mapLevelsText.get(level);

				int newLevelCount = this.getTextCount(textLevel) + addCount;
				if (newLevelCount > 0){
					textLevel.setText("LV" + level + ": " + newLevelCount);
				}
				else {
					mapLevelsText.remove(level);
					this.getChildren().remove(textLevel);
				}
			}
			else {
				Text textLevel = this.newText("LV" + level);
				mapLevelsText.put(level, textLevel);
				// Inserting at size − 1 keeps level texts in front, in order of first appearance.
				// For example, the third distinct level goes to index 2.
				this.getChildren().add(mapLevelsText.size() - 1, textLevel);
			}
		}

		if (cardObject.canGuard())
		{
			if (textGuard == null){
				textGuard = this.newText(LanguageParser.getString("CARD_TEXT_GUARD"));
				this.getChildren().add(textGuard);
			}
			else {
				int newCount = this.getTextCount(textGuard) + addCount;
				if (newCount > 0){
					textGuard.setText(LanguageParser.getString("CARD_TEXT_GUARD") + ": " + newCount);
				}
				else {
					this.getChildren().remove(textGuard);
					// Resetting to null lets the next guarding card create a fresh text.
					textGuard = null;
				}
			}
		}
	}

	private Text newText(String string)
	{
		Text text = new Text(string + ": 1");
		text.setFont(TEXT_FONT);
		return text;
	}

	private int getTextCount(Text text){
		// Reads the digits after the first colon and its following space, for example "LV3: 12"
		// gives 12. Labels must therefore contain no colon of their own.
		return Integer.parseInt(text.getText().substring(text.getText().indexOf(":") + 2));
	}


	/**
	 * Empties both maps and the guard reference along with the children, so later adds start every
	 * counter again at 1.
	 */
	public void clearAll()
	{
		mapTypeText.clear();
		mapLevelsText.clear();
		textGuard = null;
		this.getChildren().clear();
	}
}
