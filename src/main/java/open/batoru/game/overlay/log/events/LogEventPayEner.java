/*
 * Records an ener payment and later shows it as a log row. The constructor copies the paying
 * card's display data and, for each paid ener card, its image set and the color it paid, keeping
 * them in payment order. createNewLogEntry builds a LogEntryCard and adds a flow pane with one
 * column per paid card: a color icon, a down arrow and a small card thumbnail. Every thumbnail it
 * creates is kept, so dispose can clear its image and hover handler.
 */
package open.batoru.game.overlay.log.events;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Pair;

import open.batoru.ImageCache;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

/**
 * Log data for a PAY_ENER event.
 */
public class LogEventPayEner extends LogEvent implements Disposable {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private String abilityDescription;
    private boolean hasCost;
    private boolean isGuard;
    /**
     * Each pair holds the paid card's image set as the key and the paid color as the value. They
     * are captured when the event is constructed.
     */
    private final List<Pair<String, CardConst.CardColor>> snapshotPaidEnerData = new ArrayList<>();
    /**
     * Collects the thumbnails from every createNewLogEntry call, so repeated calls add more views
     * here.
     */
    private final List<ImageView> listCardImages = new ArrayList<>(); // cleared on dispose

    /**
     * Class constructor for ener paid without a source ability or cost.
     * @param index the card index
     * @param listPaidEnerData the list of paid ener cards
     */
    public LogEventPayEner(CardIndex index, List<ActionEnerPay.PaidEnerData> listPaidEnerData) {
        // A null ability and a null cost leave abilityDescription null and both hasCost and
        // isGuard false.
        this(index, null, null, listPaidEnerData);
    }

    /**
     * Class constructor.
     * @param index the card index
     * @param sourceAbility the source ability when the cost is payed from abilities
     * @param sourceCost the source cost for payed costs
     * @param listPaidEnerData the list of paid ener cards
     */
    public LogEventPayEner(CardIndex index, Ability sourceAbility, AbilityCost sourceCost, List<ActionEnerPay.PaidEnerData> listPaidEnerData) {
        this.isOwnCard = CardIndex.isOwnCard(index);
        this.imageSet = index.getImageSet();
        this.cardName = index.getCardReference().getName();
        if(sourceAbility != null) {
            abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
        }
        if(sourceCost != null) {
            hasCost = true;
            // The guard-step flag is read from the current game's rules at construction time, and
            // only when a cost is given.
            isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }
        // For example, three paid cards give three pairs in list order, and later three columns in
        // the same order. An empty list gives no pairs.
        for(ActionEnerPay.PaidEnerData enerData : listPaidEnerData) {
            this.snapshotPaidEnerData.add(new Pair<>(enerData.cardIndexSnapshot().getSourceCardIndex().getImageSet(),
                    enerData.cardColor()));
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        // The source-card fields are false or null and the arrows are NONE, because this entry
        // shows no separate source card.
        LogEntryCard entryCard = new LogEntryCard(isOwnCard, imageSet, cardName, false, null,
                false, abilityDescription, false, hasCost, isGuard,
                LanguageParser.getString("UI_GAME_LOG_CARD_PAY_ENER"),
                LogEntryCard.ArrowsDirection.NONE);

        FlowPane flowPaneCostGroups = new FlowPane();
        // Only the left side is padded, by 5.
        flowPaneCostGroups.setPadding(new Insets(0, 0, 0, 5));
        flowPaneCostGroups.setAlignment(Pos.CENTER);
        flowPaneCostGroups.setHgap(5);
        flowPaneCostGroups.setVgap(5);

        for(Pair<String, CardConst.CardColor> enerData : snapshotPaidEnerData) {
            VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);
            vBox.setSpacing(2);

            // The icon is looked up from the paid color through the image cache.
            ImageView enerImage = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(enerData.getValue())));
            Text arrowText = new Text("⬇");
            arrowText.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 12));
            arrowText.setFill(Color.WHITE);
            ImageView cardImage = LogEntry.createCardImage(enerData.getKey());
            // Thumbnails are scaled to 21 by 29, small enough to fit under the icon and the arrow.
            cardImage.setFitWidth(21);
            cardImage.setFitHeight(29);
            // Registered so that dispose can later detach the image and the mouse-entered handler.
            listCardImages.add(cardImage);
            vBox.getChildren().addAll(enerImage, arrowText, cardImage);
            flowPaneCostGroups.getChildren().add(vBox);
        }
        // With no paid cards, an empty flow pane is still added.
        entryCard.getCustomContent().getChildren().add(flowPaneCostGroups);

        return entryCard;
    }

    @Override
    public void dispose() {
        // The parent's dispose drops the source entry before the thumbnails are cleared.
        super.dispose();
        listCardImages.forEach(imageView -> {
            imageView.setImage(null);
            imageView.setOnMouseEntered(null);
        });
    }
}
