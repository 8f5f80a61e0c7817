/*
 * Shows a fixed-size panel of keyword filter checkboxes, a numeric cost field and an invert
 * checkbox, and sends every change to the search filter of the deck tab's card catalog. Each
 * option checkbox adds or removes its keyword, with an optional card predicate, and moves a shared
 * counter of enabled options. That counter decides the text and style class of the toggle button
 * that opened the panel. The invert checkbox's handler reads the counter, and clear() resets it.
 * The crossed-text checker is static and built once, using the game language read on the first
 * construction. syncWithTheme() re-renders every option label when the themed description parser
 * changes.
 */
package open.batoru.ui.deck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import open.batoru.Settings;
import open.batoru.catalog.SearchFilter;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class AdvancedFiltersPicker extends StackPane
{
	/**
	 * Set by the first constructor call and then shared by all instances, so the language setting
	 * is read only once.
	 */
	private static Function<String, Boolean> checkerFuncIsCrossedText;


	private final GridPane grid = new GridPane();
	private final ToggleButton sourceButton;
	private final CheckBox checkBoxInvert;
	private final TextField filterCost;
	private final List<AdvancedFilterOption> listFilterOptions = new ArrayList<>();

	private DescriptionParser descriptionParser = DescriptionParser.getThemedDescriptionParser();
	/**
	 * Number of option checkboxes currently selected. Each option's handler moves it by one, the
	 * invert handler reads it, and clear() sets it back to zero.
	 */
	private int enabledFilters;


	public AdvancedFiltersPicker(ToggleButton sourceButton)
	{
		this.sourceButton = sourceButton;

		this.getStyleClass().add("ui_deck_panel_window_advanced_filters");
		this.setMinSize(400.d, 415.d);
		// Max size equals min size, so the panel keeps exactly 400 by 415.
		this.setMaxSize(this.getMinWidth(), this.getMinHeight());
		this.setPadding(new Insets(10.d));

		grid.setPadding(new Insets(30.d, 0.d, 0.d, 0.d));
		grid.setHgap(10.d);
		grid.setVgap(5.d);

		if (checkerFuncIsCrossedText == null){
			// For languages other than Japanese, a plain substring test against the lowercased
			// localized cross text.
			if (!Settings.INSTANCE.getGameLanguage().equals("jp")){
				String textCross = LanguageParser.getString("CARD_TEXT_CROSS").toLowerCase();
				checkerFuncIsCrossedText = description -> description.contains(textCross);
			}
			else {
				// For Japanese, the cross text counts only when no Katakana character sits
				// directly before or after it, so it is not matched inside a longer Katakana word.
				Pattern patternIsolatedCross = Pattern.compile("(?<!\\p{InKatakana})" + LanguageParser.getString("CARD_TEXT_CROSS") + "(?!\\p{InKatakana})");
				checkerFuncIsCrossedText = description -> patternIsolatedCross.matcher(description).find();
			}
		}

		Label labelCost = new Label(LanguageParser.getString("CARD_INFO_COST"));
		filterCost = new TextField();
		filterCost.setPromptText("≤X");
		filterCost.setTextFormatter(OptionFilters.formatterNumerical());
		filterCost.setPrefWidth(50.d);

		HBox boxFilter = new HBox();
		boxFilter.setAlignment(Pos.BASELINE_CENTER);
		boxFilter.setSpacing(5.d);
		boxFilter.getChildren().addAll(labelCost, filterCost);

		// Every edit, including clearing the field, pushes the newly parsed value to the catalog's
		// search filter.
		filterCost.textProperty().addListener((observable, oldValue, newValue) ->
				UI.getTabDeck().getCardCatalog().getSearchFilter().filterCost(OptionFilters.parseNumberOptionFilter(newValue)));
		// When the field is disabled, an empty string is parsed instead of its text, so the typed
		// value stops affecting the filter without being erased. Re-enabling the field reapplies
		// the current text.
		filterCost.disableProperty().addListener((observable, oldValue, newValue) ->
				UI.getTabDeck().getCardCatalog().getSearchFilter().filterCost(OptionFilters.parseNumberOptionFilter(newValue ? "" : filterCost.getText())));


		checkBoxInvert = new CheckBox(LanguageParser.getString("UI_DECK_FILTER_CHECKBOX_ADVANCED_INVERT"));
		checkBoxInvert.setOnAction(event -> {
			UI.getTabDeck().getCardCatalog().getSearchFilter().filterToggleInvertKeywords();
			filterCost.setPromptText(checkBoxInvert.isSelected() ? ">X" : "≤X");
			// The style swap happens only while options are enabled, because with zero options the
			// button carries neither style class.
			if (enabledFilters > 0)
			{
				if (checkBoxInvert.isSelected())
				{
					sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled_invert");
					sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled");
				}
				else {
					sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled");
					sourceButton.getStyleClass().remove("ui_deck_panel_window_advanced_filters_button_enabled_invert");
				}
			}
		});

		BorderPane containerControls = new BorderPane();
		containerControls.setLeft(checkBoxInvert);
		containerControls.setRight(boxFilter);
		// The controls bar is capped at the grid's 30-pixel top padding, so it fits in the strip
		// above the grid.
		containerControls.setMaxHeight(grid.getPadding().getTop());
		StackPane.setAlignment(containerControls, Pos.TOP_CENTER);

		this.getChildren().addAll(grid, containerControls);


		this.populate();
	}

	/**
	 * Each call adds one option, and call order sets its grid cell. Options that get a lambda hand
	 * it to the search filter next to the keyword as an alternative card test.
	 */
	private void populate()
	{
		this.addFilter("@C");
		this.addFilter("{C");
		this.addFilter("@U");
		this.addFilter("{U");
		this.addFilter("@E");
		this.addFilter("{E");
		this.addFilter("@A");
		this.addFilter("{A");
		this.addFilter("$T1", c -> c.getDescription().contains("$T2"));
		this.addFilter("$G1");
		this.addFilter("-M", c -> (c.getUseTiming() & CardConst.UseTiming.MAIN) != 0);
		this.addFilter("-A", c -> (c.getUseTiming() & CardConst.UseTiming.ATTACK) != 0);
		this.addFilter("-S", c -> (c.getUseTiming() & CardConst.UseTiming.SPELLCUTIN) != 0);
		this.addFilter("&E");
		// The extension only lengthens the displayed label. The keyword sent to the filter stays
		// "=R".
		this.addFilter("=R", "/ &R", c -> c.getDescription().contains("&R"));
		this.addFilter("=H");
		// Uses the static checker, so it follows the language that was active when that checker
		// was built.
		this.addFilter("=X", "/ #H", c -> (c.getDescription().contains("#H") || checkerFuncIsCrossedText.apply(c.getDescription())));
		this.addFilter("=I", "/ " + LanguageParser.getString("CARD_TEXT_DRIVE"), c -> (c.getDescription().contains(LanguageParser.getString("CARD_TEXT_DRIVE").toLowerCase()) || c.getDescription().contains("\\C") || c.getDescription().contains("\\U")));
		this.addFilter("=T");
		this.addFilter(" #C", c -> c.getCoins() > 0 || c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains("C")));
		this.addFilter("=E");
		this.addFilter(" #D");
		this.addFilter(" #S", c -> (c.getCardFlags() & CardConst.CardFlag.DISSONA) != 0);
		this.addFilter("%X", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.COLORLESS.getShortLabel()))));
		this.addFilter("%W", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.WHITE.getShortLabel()))));
		this.addFilter("%R", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.RED.getShortLabel()))));
		this.addFilter("%B", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.BLUE.getShortLabel()))));
		this.addFilter("%G", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.GREEN.getShortLabel()))));
		this.addFilter("%K", c -> c.getCost().getDataArray().stream().anyMatch(cost -> cost.contains(String.valueOf(CardConst.CardColor.BLACK.getShortLabel()))));
	}

	public void syncWithTheme()
	{
		DescriptionParser currentThemedParser;
		// Compares references: labels are re-rendered only when the themed parser is a different
		// instance from the one last used.
		if (descriptionParser == (currentThemedParser = DescriptionParser.getThemedDescriptionParser())){
			return;
		}else {
			descriptionParser = currentThemedParser;
			for (AdvancedFilterOption filterOption : listFilterOptions){
				filterOption.reloadContent();
			}
		}
	}

	private void addFilter(String keywordText){
		this.addFilter(keywordText, null);
	}

	private void addFilter(String keywordText, SearchFilter.AlternativeCardFilter alternativeCardFilter){
		this.addFilter(keywordText, null, alternativeCardFilter);
	}

	private void addFilter(String keywordText, String keywordTextExtension, SearchFilter.AlternativeCardFilter alternativeCardFilter)
	{
		AdvancedFilterOption filterOption = new AdvancedFilterOption(keywordText, keywordTextExtension, alternativeCardFilter);
		// The current list size is the new option's index, so the grid cell is computed before the
		// option is added to the list. For example, index 4 goes to column 0, row 2, which gives
		// two columns filled row by row.
		grid.add(filterOption, listFilterOptions.size() % 2, listFilterOptions.size() / 2);
		listFilterOptions.add(filterOption);
	}

	public void toggleFiltersByCardType(CardConst.CardType filterType){
		// The cost field is disabled for SIGNI types and enabled again when there is no type
		// filter (null).
		filterCost.setDisable(filterType != null && CardConst.CardType.isSIGNI(filterType));
	}


	/**
	 * Calling setSelected on a checkbox does not fire its action handler. The counter, button text
	 * and styles are therefore reset here directly, and the catalog's keyword filter is cleared in
	 * one call.
	 */
	public void clear()
	{
		checkBoxInvert.setSelected(false);
		filterCost.setPromptText("≤X");
		// Clearing the text fires the cost listener, which also resets the catalog's cost filter.
		filterCost.clear();

		listFilterOptions.forEach(filterOption -> filterOption.getCheckBox().setSelected(false));
		enabledFilters = 0;
		sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
		sourceButton.getStyleClass().removeAll("ui_deck_panel_window_advanced_filters_button_enabled", "ui_deck_panel_window_advanced_filters_button_enabled_invert");

		UI.getTabDeck().getCardCatalog().getSearchFilter().clearKeywordFilter();
	}


	/**
	 * An inner class, so its handlers share the picker's counter, source button, invert checkbox
	 * and current description parser.
	 */
	public class AdvancedFilterOption extends HBox
	{
		private final CheckBox checkBox;
		private final WebView webView;
		private final StringBuilder description;

		public AdvancedFilterOption(String keywordText, String keywordTextExtension, SearchFilter.AlternativeCardFilter alternativeCardFilter)
		{
			this.setAlignment(Pos.CENTER);
			this.setSpacing(5.d);
			this.setMinSize(185.d, 20.d);
			this.setMaxSize(this.getMinWidth(), this.getMinHeight());

			checkBox = new CheckBox();
			checkBox.setOnAction(event -> {
				// Selecting and deselecting both send a toggle for this keyword, and the counter
				// then moves by +1 or −1.
				UI.getTabDeck().getCardCatalog().getSearchFilter().filterToggleKeyword(new SearchFilter.AdvancedKeywordFilter(keywordText, alternativeCardFilter));
				enabledFilters += checkBox.isSelected() ? 1 : -1;
				if (enabledFilters > 0)
				{
					sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED") + " [" + enabledFilters + "]");

					// The enabled style is added only when the count goes from 0 to 1, with the
					// "_invert" suffix when invert is selected. Later increments leave it in
					// place.
					if (checkBox.isSelected() && enabledFilters == 1){
						sourceButton.getStyleClass().add("ui_deck_panel_window_advanced_filters_button_enabled" + (!checkBoxInvert.isSelected() ? "" : "_invert"));
					}
				}
				else {
					sourceButton.setText(LanguageParser.getString("UI_DECK_FILTER_BUTTON_ADVANCED"));
					// When the count is back at zero, both possible style classes are removed,
					// whichever one was applied.
					sourceButton.getStyleClass().removeAll("ui_deck_panel_window_advanced_filters_button_enabled", "ui_deck_panel_window_advanced_filters_button_enabled_invert");
				}
			});

			webView = new WebView();
			webView.setContextMenuEnabled(false);
			// The view only renders the parsed label markup. It has no scripts and no context
			// menu.
			webView.getEngine().setJavaScriptEnabled(false);

			// The label source is the keyword followed by the extension, for example "=R" plus "/
			// &R" gives "=R/ &R".
			description = new StringBuilder(keywordText);
			if (keywordTextExtension != null) description.append(keywordTextExtension);

			this.reloadContent();
			webView.setMaxSize(160.d, 20.d);

			this.getChildren().addAll(checkBox, webView);
		}

		public CheckBox getCheckBox(){
			return checkBox;
		}

		public final void reloadContent(){
			// Hiding body overflow keeps scrollbars out of the 160 by 20 view. The outer picker's
			// current parser renders the label, which is why syncWithTheme swaps that parser
			// before calling this.
			webView.getEngine().loadContent("<style>body {overflow: hidden;}</style>" + descriptionParser.parseDescription(description.toString()));
		}
	}
}
