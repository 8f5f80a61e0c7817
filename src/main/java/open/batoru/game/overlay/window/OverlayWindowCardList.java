/*
 * Shows a scrollable row of cards that the player can pick from, and tracks those picks for the
 * caller. The constructor copies the card list and builds one entry per card through populate,
 * which asks the validator which entries can be picked. A click on a valid entry toggles its pick
 * and then calls updatePickedCount, which sets the confirm button's text and enabled state,
 * rewrites the picked counter and may fire confirm by itself. updateList re-checks the existing
 * entries, and enableCardSorting adds a combo box that reorders them. dispose empties every list,
 * so picks must be read before it.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.PickValidator;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.data.Card;
import open.batoru.data.CardData;
import open.batoru.data.CardDataType;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowCardList extends OverlayWindow {

    /**
     * The window's own copy of the caller's list, so clearing it in dispose leaves the caller's
     * list intact; entries are built from it in reverse order.
     */
    private final List<Card3D> listCards;
    /**
     * Cards currently picked, in click order; every entry shares it, updatePickedCount reads it,
     * and getPickedList hands it out live.
     */
    private final List<Card3D> listPickedCards = new ArrayList<>();
    /**
     * Cards whose picked state was toggled an odd number of times by clicks, since a second click
     * on the same card removes it again; only clicks change this list.
     */
    private final List<Card3D> listChangedPickedStateCards = new ArrayList<>();
    private PickValidator<Card3D> validator;
    private ConditionHandler<CardIndex> condition;
    private CardPicker picker;
    /**
     * Number of entries the validator accepts, or all entries when there is no validator; populate
     * and updateList rebuild it, and with no picks it decides whether Confirm must stay disabled.
     */
    private int totalValidTargets;
    private final int minPicks, maxPicks;

    private final AbilityConst.ChoiceLogic choiceLogic;
    private final HBox
            content = new HBox(),
            contentInfo;
    private ComboBox<String> boxSorting;

    private ChangeListener<String> listenerSortingValue;
    private boolean autoConfirm;
    private final String description;

    /**
     * While true, entries neither highlight on hover nor toggle on click.
     */
    private boolean isLocked;

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards, CardPicker picker, int minPicks) {
        // Takes validator, condition and maxPicks from the picker; with a picker, cards already in
        // its picked list start out picked.
        this(title, description, listCards, picker, picker.getValidator(), picker.getCondition(), minPicks, picker.getMaxPicks(), AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards) {
        // View-only window: with maxPicks 0 no click handler is installed and the button reads
        // Close.
        this(title, description, listCards, null, null, null, 0, 0, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards, PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition, int minPicks, int maxPicks) {
        this(title, description, listCards, null, validator, condition, minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards, CardPicker picker, PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition, int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic) {
        // A picked counter line is added unless max does not exceed min and is at most 1, or max
        // is 100; for example, min 0 and max 2 shows "0 / 2", while min 1 and max 1 shows none.
        // updatePickedCount uses the negation of this test.
        super(title, (maxPicks <= minPicks && maxPicks <= 1 || maxPicks == 100 ? "" : ("0 / " + maxPicks + '\n')) + (description != null ? description : ""));
        this.description = description;
        this.picker = picker;
        this.validator = validator;
        this.condition = condition;
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.choiceLogic = choiceLogic;

        final ScrollPane contentScroll = new ScrollPane(content);
        contentScroll.setStyle("-fx-background: black;");
        contentScroll.setPrefWidth(660);

        // With ten or more cards the pane gets a fixed preferred height; smaller lists keep the
        // default size.
        if (listCards.size() >= 10) {
            contentScroll.setPrefHeight(127);
        }

        // The button reads Close when nothing can be picked, Skip when picks are optional and
        // there is no picker, and Confirm otherwise; updatePickedCount may later switch between
        // Skip and Confirm.
        getConfirmButton().setText(maxPicks > 0 ? (minPicks <= 0 && picker == null ? OverlayConst.BUTTON_TEXT_SKIP : OverlayConst.BUTTON_TEXT_CONFIRM) : OverlayConst.BUTTON_TEXT_CLOSE);
        this.listCards = new ArrayList<>(listCards);

        contentInfo = new HBox();
        contentInfo.setAlignment(Pos.CENTER_LEFT);
        contentInfo.setPadding(new Insets(-5, 0, 0, 5));
        contentInfo.setSpacing(5);

        getContentNode().getChildren().addAll(contentScroll, contentInfo);
        // Runs last because entries read minPicks, maxPicks, picker and the picked list while they
        // are built.
        populate();
    }

    /**
     * Only the first call has an effect. It must run after populate, because the current child
     * order is saved as the original order that the first (None) option restores.
     */
    public final void enableCardSorting() {
        if (this.boxSorting != null) {
            return;
        }
        final List<CardEntry> listOriginal = new ArrayList<>();
        this.content.getChildren().forEach(node -> listOriginal.add((CardEntry) node));
        this.boxSorting = new ComboBox<>(FXCollections.observableArrayList(
                Arrays.stream(SortingOperations.values())
                        .map(SortingOperations::getLabel).toList()
        ));
        this.boxSorting.getSelectionModel().selectFirst();
        this.listenerSortingValue = (observable, oldValue, newValue) -> sortCards(newValue, listOriginal);
        this.boxSorting.valueProperty().addListener(this.listenerSortingValue);
        this.contentInfo.getChildren().add(this.boxSorting);
    }

    /**
     * Rebuilds the row from the saved entries, sorted by the chosen comparator or unsorted when
     * there is none. It then renumbers the labels so the rightmost entry reads 1; with three
     * entries they read 3, 2, 1 from the left. After sorting, the numbers follow screen position
     * rather than the index in the card list.
     */
    private void sortCards(String value, List<CardEntry> listOriginal) {
        final Comparator<CardEntry> comparator = SortingOperations.getSortingOperationByLabel(value).getComparator();
        this.content.getChildren().setAll(comparator != null ? listOriginal.stream().sorted(comparator).toList() : listOriginal);
        for (int i = 0; i < this.content.getChildren().size(); i++) {
            ((CardEntry) this.content.getChildren().get(i)).setId(this.content.getChildren().size() - i);
        }
    }

    /**
     * Sort choices for the combo box. Each one compares entries by a single card value, puts nulls
     * last, and breaks ties by name, except None and Name.
     */
    private enum SortingOperations {
        NONE("UI_GAME_WINDOW_COMBOBOX_SORT_NONE", null),
        NAME("UI_GAME_WINDOW_COMBOBOX_SORT_NAME", createComparator(cardObject -> cardObject::getName)),
        /**
         * Later constants reuse NAME.comparator, which already exists because enum constants are
         * created in declaration order.
         */
        TYPE("UI_GAME_WINDOW_COMBOBOX_SORT_TYPE", createComparator(card -> new CardDataType(card.getType())).thenComparing(NAME.comparator)),
        COLOR("UI_GAME_WINDOW_COMBOBOX_SORT_COLOR", createComparator(Card::getColor).thenComparing(NAME.comparator)),
        SIGNI_CLASS("UI_GAME_WINDOW_COMBOBOX_SORT_CLASS", createComparator(Card::getSIGNIClass).thenComparing(NAME.comparator)),
        /**
         * The key is the negation of hasLifeBurst, and false sorts before true, so cards with a
         * life burst come first.
         */
        LIFE_BURST("UI_GAME_WINDOW_COMBOBOX_SORT_LIFEBURST", createComparator(cardObject -> () -> !cardObject.hasLifeBurst()).thenComparing(NAME.comparator));

        private final String label;
        private final Comparator<CardEntry> comparator;
        private static final Map<String, SortingOperations> mapLabels;

        static {
            // Keys are the translated labels, so lookup is by display text; if two constants had
            // the same translated label, toMap would throw during class initialisation.
            mapLabels = Arrays.stream(SortingOperations.values()).collect(Collectors.toMap(SortingOperations::getLabel, Function.identity()));
        }

        SortingOperations(String label, Comparator<CardEntry> comparator) {
            // The label is resolved once, when the enum is first initialised.
            this.label = LanguageParser.getString("UI_GAME_WINDOW_COMBOBOX_SORT") + " " + LanguageParser.getString(label);
            this.comparator = comparator;
        }

        private String getLabel() {
            return this.label;
        }

        private Comparator<CardEntry> getComparator() {
            return this.comparator;
        }

        /**
         * Turns a card into a CardData through the getter and compares entries by its primary
         * value. Null values sort last, and so do entries whose card reference is null.
         */
        private static <T extends Comparable<? super T>> Comparator<CardEntry> createComparator(Function<Card, CardData<T>> cardDataGetter) {
            return Comparator.comparing(entry -> {
                final Card cardObject = entry.getCardReference();
                return cardObject != null ? cardDataGetter.apply(cardObject).getPrimaryValue() : null;
            }, Comparator.nullsLast(Comparator.naturalOrder()));
        }

        /**
         * Returns null for a label that no constant has.
         */
        public static SortingOperations getSortingOperationByLabel(String label) {
            return mapLabels.get(label);
        }
    }

    /**
     * One tile in the row, holding the card image, its number label and, for cards with an under
     * category, a second label styled like the first. Its handlers read the window's picked list
     * and lock flag, so hover and click state stay in step with picks made elsewhere.
     */
    private class CardEntry extends VBox implements Disposable {
        private Card3D card3D;
        private Card cardObject;
        private final ImageView cardImage;
        private final Text text;
        private boolean isValid;

        public CardEntry(int id, Card3D card3D) {
            this.card3D = card3D;
            this.cardObject = card3D.getCardIndex().getCardReference();
            this.setPadding(new Insets(5));
            this.setAlignment(Pos.CENTER);
            this.setBackground(UIConst.Style.BACKGROUND_BLACK);
            this.setSpacing(2);
            this.cardImage = OverlayWindow.createCardImage(card3D.getCardIndex(), false);
            // First runs the image's own enter handler, so entering anywhere on the tile triggers
            // it. The hover highlight is shown only for valid, unlocked and unpicked entries,
            // which leaves picked entries on their picked background.
            this.setOnMouseEntered(e -> {
                this.cardImage.getOnMouseEntered().handle(e);
                if (this.isValid && !OverlayWindowCardList.this.isLocked && !OverlayWindowCardList.this.listPickedCards.contains(card3D)) {
                    this.setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
            });
            this.setOnMouseExited(e -> {
                if (this.isValid && !OverlayWindowCardList.this.isLocked && !OverlayWindowCardList.this.listPickedCards.contains(card3D)) {
                    this.setBackground(UIConst.Style.BACKGROUND_BLACK);
                }
            });
            // When no picks are allowed, no click handler is installed at all.
            if (OverlayWindowCardList.this.maxPicks > 0) {
                // Clicks toggle the pick with no cap at maxPicks, and going over the maximum makes
                // updatePickedCount disable Confirm. A card that is unpicked returns to the hover
                // background because the pointer is still over it.
                this.setOnMouseClicked(e -> {
                    if (this.isValid && !OverlayWindowCardList.this.isLocked) {
                        if (!OverlayWindowCardList.this.listPickedCards.contains(card3D)) {
                            OverlayWindowCardList.this.listPickedCards.add(card3D);
                            this.setBackground(UIConst.Style.BACKGROUND_MID);
                        }
                        else {
                            OverlayWindowCardList.this.listPickedCards.remove(card3D);
                            this.setBackground(UIConst.Style.BACKGROUND_HOVER);
                        }
                        // Toggled together with the pick, so a card clicked twice leaves this list
                        // again.
                        if (!OverlayWindowCardList.this.listChangedPickedStateCards.contains(card3D)) {
                            OverlayWindowCardList.this.listChangedPickedStateCards.add(card3D);
                        } else {
                            OverlayWindowCardList.this.listChangedPickedStateCards.remove(card3D);
                        }
                        OverlayWindowCardList.this.updatePickedCount(OverlayWindowCardList.this.listPickedCards.size());
                    }
                });
            }
            this.text = new Text(String.valueOf(id));
            this.text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
            this.text.setFill(Color.WHITE);
            this.getChildren().addAll(this.cardImage, this.text);
            final GameConst.CardUnderCategory underCategory = card3D.getCardIndex().getUnderType().getUnderCategory();
            if (underCategory != GameConst.CardUnderCategory.NONE) {
                final Text textUnderCategory = new Text(underCategory.getLabel());
                textUnderCategory.setFont(this.text.getFont());
                textUnderCategory.setFill(this.text.getFill());
                this.getChildren().add(textUnderCategory);
            }
        }

        public void setId(int id) {
            this.text.setText(String.valueOf(id));
        }

        /**
         * Called on every validation pass. Valid entries get full opacity, while invalid ones are
         * dimmed to 0.75 and lose any highlight.
         */
        public void setIsValid(boolean isValid) {
            this.isValid = isValid;
            if (isValid) {
                if (OverlayWindowCardList.this.picker != null) {
                    // With a picker, the picker's picked list seeds the picks; the contains check
                    // stops repeated passes from adding duplicates.
                    if (OverlayWindowCardList.this.picker.getPickedList().contains(card3D)) {
                        // Handle initial picked choice.
                        if (!OverlayWindowCardList.this.listPickedCards.contains(card3D)) {
                            OverlayWindowCardList.this.listPickedCards.add(card3D);
                        }
                        this.setBackground(UIConst.Style.BACKGROUND_MID);
                        OverlayWindowCardList.this.updatePickedCount(OverlayWindowCardList.this.listPickedCards.size());
                    }
                } else {
                    // Handle initially populated cards, if any.
                    if (OverlayWindowCardList.this.listPickedCards.contains(card3D)) {
                        this.setBackground(UIConst.Style.BACKGROUND_MID);
                    }
                }
                this.cardImage.setOpacity(1);
            } else {
                // Invalid picked choice.
                if (OverlayWindowCardList.this.picker == null && OverlayWindowCardList.this.listPickedCards.remove(card3D)) {
                    OverlayWindowCardList.this.updatePickedCount(OverlayWindowCardList.this.listPickedCards.size());
                }
                this.cardImage.setOpacity(0.75);
                this.setBackground(UIConst.Style.BACKGROUND_BLACK);
            }
        }

        public Card3D getSourceCard3D() {
            return this.card3D;
        }

        public Card getCardReference() {
            return this.cardObject;
        }

        @Override
        public void dispose() {
            this.cardImage.setImage(null);
            this.cardImage.setOnMouseEntered(null);
            this.setOnMouseEntered(null);
            this.setOnMouseExited(null);
            this.setOnMouseClicked(null);
            this.card3D = null;
            this.cardObject = null;
        }
    }

    private void populate() {
        CardEntry entry;
        boolean isValid;
        Card3D card3D;
        // Iterates from the last card back, so the last card appears leftmost with the highest
        // number; card i gets label i + 1, and three cards appear as 3, 2, 1.
        for (int i = this.listCards.size() - 1; i >= 0; i--) {
            card3D = this.listCards.get(i);
            isValid = this.validator == null || this.validator.isPickValid(card3D);
            if (isValid) {
                this.totalValidTargets++;
            }
            entry = new CardEntry(i + 1, card3D);
            entry.setIsValid(isValid);
            this.content.getChildren().add(entry);
        }
        // Sets the final button state after every entry has been checked and any picks from the
        // picker have been seeded.
        this.updateConfirmButtonState();
    }

    /**
     * Re-runs the validator on the entries already shown, without rebuilding them, so sort order
     * and picks are kept except those that setIsValid drops.
     */
    public void updateList() {
        this.totalValidTargets = 0;
        this.content.getChildren().forEach(node -> {
            if (node instanceof CardEntry entry) {
                final boolean isValid = this.validator == null || this.validator.isPickValid(entry.getSourceCard3D());
                if (isValid) {
                    this.totalValidTargets++;
                }
                entry.setIsValid(isValid);
            }
        });
        this.updateConfirmButtonState();
    }

    /**
     * This runs after the entries are evaluated, so it sets the final state. Picks already made
     * are judged as a pick would be. Without picks, Confirm stays enabled when picks are required
     * but there is no valid target and no condition, so the window can still be closed.
     */
    private void updateConfirmButtonState() {
        if (!this.listPickedCards.isEmpty()) {
            this.updatePickedCount(this.listPickedCards.size());
            return;
        }
        this.getConfirmButton().setDisable(this.minPicks > 0 && (this.totalValidTargets > 0 || this.condition != null));
    }

    /**
     * Makes this card list pick window auto confirm after meeting the selection conditions.
     *
     * @param set the value
     */
    public void setAutoConfirm(boolean set) {
        this.autoConfirm = set;
    }

    /**
     * While locked, hover highlights and clicks are ignored; picks already made stay.
     */
    public void setLock(boolean lock) {
        this.isLocked = lock;
    }

    final List<Card3D> getCardList() {
        return this.listCards;
    }

    public Picker<Card3D> getPicker() {
        return this.picker;
    }

    /**
     * Returns the live list rather than a copy, so dispose also empties what the caller holds.
     */
    public List<Card3D> getPickedList() {
        return this.listPickedCards;
    }

    /**
     * Holds only click toggles; picks seeded from a picker or set by forceFakeChoice are not in
     * it.
     */
    public List<Card3D> getChangedPickedStateList() {
        return this.listChangedPickedStateCards;
    }

    public int getPickedCount() {
        return this.listPickedCards.size();
    }

    public HBox getContentInfoNode() {
        return this.contentInfo;
    }

    /**
     * Maps picks to their card indexes in click order; this is the list the condition checks.
     */
    public List<CardIndex> getPickedCardIndexList() {
        return this.listPickedCards.stream().map(Card3D::getCardIndex).toList();
    }

    public int getTotalValidTargets() {
        return totalValidTargets;
    }

    /**
     * Called after every change in picks. When picks are optional, the button reads Skip if
     * nothing is picked and there is no picker, and Confirm otherwise.
     */
    public void updatePickedCount(int newPickedCount) {
        if (minPicks == 0) {
            this.getConfirmButton().setText(newPickedCount <= 0 && picker == null ? OverlayConst.BUTTON_TEXT_SKIP : OverlayConst.BUTTON_TEXT_CONFIRM);
        }
        // The condition is skipped when none is set, or when picks are optional and nothing is
        // picked, so skipping never depends on it.
        final boolean isConditionValid = this.condition == null || (this.minPicks == 0 && newPickedCount == 0) || this.condition.isValid(this.getPickedCardIndexList());
        // With default logic, Confirm is disabled below minPicks (when minPicks > 0) or above
        // maxPicks; for example, min 1 and max 3 allows 1 to 3 picks. BOOLEAN logic allows exactly
        // minPicks or exactly maxPicks: min 0 and max 2 allows 0 or 2 picks but not 1.
        this.getConfirmButton().setDisable(!isConditionValid || ((this.choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN ?
                ((this.minPicks > 0 && newPickedCount < this.minPicks) || newPickedCount > this.maxPicks) : (newPickedCount != minPicks && newPickedCount != maxPicks))));
        // Auto confirm never applies to BOOLEAN logic. The disabled state must be set first,
        // because Button.fire does nothing while the button is disabled; with minPicks 0, even an
        // empty pick list can fire it.
        if ((this.autoConfirm && this.choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN) && newPickedCount >= this.minPicks && isConditionValid) {
            getConfirmButton().fire();
        }

        // Uses the negation of the constructor's test, so the counter is rewritten only for
        // windows that show it.
        if ((this.maxPicks > this.minPicks || this.maxPicks > 1) && this.maxPicks != 100) {
            updateDescriptionText(newPickedCount + " / " + this.maxPicks + '\n' + (description != null ? description : ""));
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // Applies only to pick windows without a picker; view-only windows and windows driven by a
        // picker ignore the forced choice.
        if (this.picker == null && (this.minPicks != 0 || this.maxPicks != 0 || this.validator != null)) {
            // A first choice of "0" means no picks. Otherwise each string is parsed as an index
            // registry number and that card is picked. An empty list throws on getFirst.
            if (!choices.getFirst().equals(String.valueOf(0))) {
                for (String choice : choices) {
                    final CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(choice));
                    this.listPickedCards.add(cardIndex.getSourceCard3D());
                }
            }
            // Enabled without the count or condition checks, so the forced picks are taken as
            // given.
            this.getConfirmButton().setDisable(false);
            super.forceFakeChoice(choices);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The TEMP dispose listener is attached only while the entries are cleared and is detached
        // right after, so the removal of each entry is all it sees.
        UtilDispose.TEMP.attachChildDisposeListener(this.content);
        this.content.getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(this.content);
        if (this.boxSorting != null) {
            // Removes the sorting listener, whose lambda holds this window and the saved entry
            // order.
            this.boxSorting.valueProperty().removeListener(this.listenerSortingValue);
            this.listenerSortingValue = null;
        }
        // Clears the lists in place, so lists obtained from the getters are emptied too.
        this.listCards.clear();
        this.listPickedCards.clear();
        this.listChangedPickedStateCards.clear();
        this.validator = null;
        this.condition = null;
        this.picker = null;
    }
}
