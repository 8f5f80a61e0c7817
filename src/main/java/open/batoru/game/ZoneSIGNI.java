/*
 * Shows a SIGNI zone on the field: a stack of cards whose top card drives the zone's power number,
 * attack arrow, state-flag texture layers and cross indicators through value listeners. Adding a
 * card on top strips the covered card's listeners and textures and resets its stats, and removing
 * the top card marks the cards under it with KILL_ME down to the first ZONE-category card. The
 * listener handler fields and lastListenerOwner are shared by addListeners, removeListeners and
 * resetListeners, so removal has to happen before the fields are overwritten. Hovering during the
 * ATTACK_SIGNI phase plays tracers toward allowed opponent zones, and transferCardListData swaps
 * the contents of two zones.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationZoneTracer;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class ZoneSIGNI extends FieldStackZone implements Disposable {

    /**
     * Returned by getZoneLocation; transferCardListData writes it into every card that lands in
     * this zone.
     */
    private final GameConst.CardLocation zoneLocation;

    /** Стрелка атаки зоны. */
    private final FieldZoneArrow zoneArrow = new FieldZoneArrow();

    /** Отображение текущей мощности верхней карты сигни. */
    private final FieldZoneNumbers zoneNumbers;

    /** Установленные индикаторы перекрёстов по позициям. */
    private Map<FieldZoneCrossIndicator.CrossPosition, FieldZoneCrossIndicator> mapZoneCross;

    /** Заблокирована ли в данный момент зона для обновления. */
    private boolean isUpdateLocked;

    /**
     * Kept so the same handler instances can be passed to removeValueListener later; addListeners
     * replaces them, so the previous owner must lose its listeners first, as addCardToZoneList and
     * resetListeners do.
     */
    private ModifiableVariable.OnValueChangedHandler<Double> handleListenerPower;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerAttackModifierFlags;
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerStateFlags;

    /** Последняя карта, на которую были добавлены слушатели. */
    private CardIndex lastListenerOwner;

    /**
     * Created lazily on the first hover that needs tracers, filled by onMouseEntered and emptied
     * by onMouseExited.
     */
    private List<AnimationZoneTracer> aniAttackTracers;


    /**
     * The arrow is a child of the zone node, while the numbers are attached to a PlayerField later
     * by installZoneNumbers. On a flipped zone the numbers are turned 180 degrees about Z. The
     * mouse handlers set here are removed again in dispose.
     */
    public ZoneSIGNI(double x, double y, GameConst.CardLocation zoneLocation) {
        super(x, y, FieldZone.ZoneType.SIGNI);

        this.zoneLocation = zoneLocation;
        this.zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
        this.zoneArrow.setTransY(-235);
        this.getNode().getChildren().add(zoneArrow);

        if (this.getShouldFlip()) this.zoneNumbers.setRotateZ(180);

        this.getNode().setOnMouseEntered(event -> this.onMouseEntered());
        this.getNode().setOnMouseExited(event -> this.onMouseExited());
    }

    public FieldZoneArrow getZoneArrow() { return zoneArrow; }

    public FieldZoneNumbers getZoneNumbers() { return zoneNumbers; }

    @Override
    protected Vector3D getCardOriginOffset(int listIdx) { return new Vector3D(0, -24, -listIdx * 4.0); }

    @Override
    public void addCardToZoneList(Card3D card3D, Zone.ZonePosition addPosition) {
        super.addCardToZoneList(card3D, addPosition);

        // The listeners move to the new card only when it goes on top or is the sole card;
        // otherwise, in the else branch, a non-ZONE card is just marked UNDER_GENERIC.
        if (addPosition == Zone.ZonePosition.TOP || this.getTotalCards() == 1) {

            Card3D card3DTop = this.getTopCard(1);

            if (card3DTop != null) {
                this.removeListeners(card3DTop.getCardIndex());
                card3DTop.getCardMeshFace().clearTextureLayers();

                // ZONE-category cards keep their under type and stats; any other covered card gets
                // its stats reset, unless it is flagged KILL_ME, and becomes UNDER_GENERIC.
                if (card3DTop.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE) {

                    if (card3DTop.getCardIndex().getIndexedInstance() != null &&
                            !card3DTop.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME))
                        card3DTop.getCardIndex().getIndexedInstance().resetStats();

                    card3DTop.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
                }
            }

            this.addListeners(card3D);
        }
        else if (card3D.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE)
            card3D.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        // Runs before the super call, while getTopCard still returns this card, so its listeners
        // are detached.
        if (card3D == this.getTopCard())
            this.removeListeners(card3D.getCardIndex());

        super.removeCardFromZoneList(card3D);

        // The walk below runs only when getLastModifiedIndex equals the new count, e.g. with 3
        // cards, after one is removed the count is 2 and the index must also be 2.
        if (this.getLastModifiedIndex() != this.getTotalCards()) return;

        //Пройти по картам сверху вниз до первой карты категории ZONE
        for (int i = this.getTotalCards() - 1; i >= 0; i--) {

            Card3D card3DUnder = this.getZoneCardList().get(i);
            GameConst.CardUnderCategory underCategory = card3DUnder.getCardIndex().getUnderType().getUnderCategory();

            // The walk stops at the first ZONE card, skips NONE-category cards, and adds KILL_ME
            // to every other card it passes.
            if (underCategory == GameConst.CardUnderCategory.ZONE) return;
            else if (underCategory == GameConst.CardUnderCategory.NONE) continue;

            card3DUnder.getCardIndex().getIndexedInstance().getCardStateFlags()
                    .addValue(GameConst.CardStateFlag.KILL_ME);
        }
    }

    /**
     * Does nothing for a card without an indexed instance, and in that case lastListenerOwner
     * keeps its old value. Each handler captures card3D, so textures and base power are read from
     * the card that was top when the handler was registered.
     */
    private void addListeners(Card3D card3D) {
        if (card3D.getCardIndex().getIndexedInstance() == null) return;

        this.handleListenerPower = (oldValue, newValue) ->
                this.zoneNumbers.adjustValue(card3D.getCardIndex().getIndexedInstance().getPower().getBaseValue(), oldValue, newValue);

        this.handleListenerAttackModifierFlags = (oldValue, newValue) ->
                FX.run(() -> this.zoneArrow.updateAttackModifierFlags(newValue));

        // Each call checks the three flags separately, so one change can add one texture and
        // remove another.
        this.handleListenerStateFlags = (oldValue, newValue) -> FX.run(() -> {

            this.updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.FROZEN, UtilTextureLayer.TextureType.FROZEN);
            this.updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.AWAKENED, UtilTextureLayer.TextureType.AWAKENED);
            this.updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.IN_DRIVE, UtilTextureLayer.TextureType.DRIVE);

            //Обновить состояния отображаемых индикаторов перекрёстов
            if (mapZoneCross != null) this.mapZoneCross.values().forEach(crossIndicator -> {
                // DISABLED indicators are skipped; every other indicator receives the full new
                // flag value.
                if (crossIndicator.getState() != FieldZoneCrossIndicator.CrossState.DISABLED)
                    crossIndicator.updateState(newValue);
            });
        });

        card3D.getCardIndex().getIndexedInstance().getPower().addValueListener(this.handleListenerPower);
        card3D.getCardIndex().getIndexedInstance().getAttackModifierFlags().addValueListener(this.handleListenerAttackModifierFlags);
        card3D.getCardIndex().getIndexedInstance().getCardStateFlags().addValueListener(this.handleListenerStateFlags);

        this.lastListenerOwner = card3D.getCardIndex();
    }

    /** Удаляет слушатели с указанным экземпляром cardIndex.getIndexedInstance(). */
    public void removeListeners(CardIndex cardIndex) {
        // Without an indexed instance nothing is removed and lastListenerOwner is not cleared.
        if (cardIndex.getIndexedInstance() == null) return;

        cardIndex.getIndexedInstance().getPower().removeValueListener(this.handleListenerPower);
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValueListener(this.handleListenerAttackModifierFlags);
        cardIndex.getIndexedInstance().getCardStateFlags().removeValueListener(this.handleListenerStateFlags);

        this.lastListenerOwner = null;
    }

    /**
     * Снимает слушатели с последней карты и повторно добавляет их на верхнюю карту зоны.
     */
    public void resetListeners() {
        // The old owner may no longer be the top card or even in this zone, for example after
        // transferCardListData, so removal goes by the stored CardIndex rather than the current
        // top.
        if (this.lastListenerOwner != null) this.removeListeners(lastListenerOwner);
        if (this.getTopCard() != null) this.addListeners(this.getTopCard());
    }

    /**
     * Acts only on a change of the given bit: with flag 4, old 0 and new 4 add the texture, old 5
     * and new 1 remove it by alias, and old 4 and new 6 do nothing.
     */
    private void updateStateFlagTexture(Card3D card3D, int oldValue, int newValue, int flag, UtilTextureLayer.TextureType textureType) {
        if ((oldValue & flag) == 0 && (newValue & flag) != 0)
            card3D.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(textureType));

        else if ((oldValue & flag) != 0 && (newValue & flag) == 0)
            card3D.getCardMeshFace().removeTextureLayer(textureType.getAlias());
    }

    /**
     * Rebuilds the zone visuals from the current top card.
     */
    @Override
    public void updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {

        //Перезапустить отображение по наведении
        if (this.getNode().isHover()) {
            // Exiting and then entering again rebuilds the attack tracers for the card that is now
            // on top.
            this.onMouseExited(); //Остановить
            this.onMouseEntered(); //Перезапустить
        }

        Card3D card3D = this.getTopCard();

        //Если зона заблокирована или верхняя карта не отображается открытой на поле
        if (this.isUpdateLocked || !Card3D.isFaceUpOnField(card3D) ||
            card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME)) {

            // Reached when the zone is locked, the top card is absent or not face up, or it
            // carries KILL_ME; the KILL_ME test runs only after isFaceUpOnField returned true for
            // the card.
            this.zoneArrow.updateAttackModifierFlags(GameConst.AttackModifierFlag.DEFAULT);
            this.zoneNumbers.setVisible(false);

            //Убрать отображение визуальных элементов зоны
            this.uninstallAllZoneCrossIndicators();

            // Under-card indicators survive only when the top card is itself a ZONE-category card.
            if (card3D == null || card3D.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE)
                this.getZoneUnderCardsIndicators().clearAllCardIndicators();

            return;
        }

        CardIndex cardIndex = card3D.getCardIndex();

        //Обновить карту предпросмотра
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);

        //Обновить флаги модификации атаки
        this.zoneArrow.updateAttackModifierFlags(cardIndex.getIndexedInstance().getAttackModifierFlags().getValue());

        ModifiableDouble power = cardIndex.getIndexedInstance().getPower();

        //Обновить знак мощности
        this.zoneNumbers.setVisible(true);
        // The colour compares the current power with the base power, so buffs and debuffs are
        // shown against the card's own base value.
        this.zoneNumbers.setValue(power.getValue()); //Установить новое значение
        this.zoneNumbers.setColorByValue(power.getBaseValue(), power.getValue()); //Обновить цвет
    }

    /**
     * Placed 185 units along Y and 2 units along negative Z from the zone node, on the given field
     * rather than inside the zone node.
     */
    public void installZoneNumbers(PlayerField field) {
        this.zoneNumbers.setTranslate(this.getNode().getTransX(),
                this.getNode().getTransY() + 185.0, this.getNode().getTransZ() - 2);
        field.getChildren().add(this.zoneNumbers);
    }

    /**
     * Отображает индикатор перекрёста левее или правее относительно сигни.
     */
    public FieldZoneCrossIndicator installZoneCrossIndicator(FieldZoneCrossIndicator.CrossPosition position) {
        // Repeated calls for the same position return the existing indicator instead of adding a
        // second node.
        if (this.mapZoneCross == null) this.mapZoneCross = new EnumMap<>(FieldZoneCrossIndicator.CrossPosition.class);

        else if (this.mapZoneCross.containsKey(position))
            return this.mapZoneCross.get(position); //Индикатор для этой позиции уже установлен

        FieldZoneCrossIndicator crossIndicator = new FieldZoneCrossIndicator(position);
        // X moves by half the zone width plus 15 to the left or right, e.g. a width of 200 gives
        // -115 or +115. The Y offset of -24 matches the card origin offset.
        crossIndicator.setTranslate(
                this.getNode().getTransX() + (position == FieldZoneCrossIndicator.CrossPosition.LEFT ? -1 : 1) * (this.getWidth() * 0.5 + 15),
                    this.getNode().getTransY() + -24.0, this.getNode().getTransZ() - 6);

        // The same flip-based field lookup is used in uninstallAllZoneCrossIndicators, so removal
        // finds this node.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(this.isFlipped()).getChildren().add(crossIndicator);
        this.mapZoneCross.put(position, crossIndicator);

        return crossIndicator;
    }

    /** Возвращает визуальный компонент FieldZoneCrossIndicator на зоне. */
    public FieldZoneCrossIndicator getZoneCrossIndicator(FieldZoneCrossIndicator.CrossPosition position) {
        return this.mapZoneCross != null ? this.mapZoneCross.get(position) : null;
    }

    /**
     * Убрать с игрового поля все маркеры перекрёстов для зоны.
     */
    public void uninstallAllZoneCrossIndicators() {
        // Setting the map to null makes the next install create a fresh one and makes the
        // state-flag handler skip indicator updates.
        if (this.mapZoneCross == null) return;

        this.mapZoneCross.values().forEach(crossIndicator -> UI.getTabGame().getFieldScene()
            .getGameField().getPlayerFieldByZoneFlip(this.isFlipped()).getChildren().remove(crossIndicator));

        this.mapZoneCross = null;
    }

    @Override
    public void installZoneAttachedAbilitiesIndicator(PlayerField field) {
        super.installZoneAttachedAbilitiesIndicator(field);
        // Replaces the X set by the super call with the zone X plus 206.5, i.e. 174.5 + 32.
        this.getZoneAttachedAbilitiesIndicator().setTransX(this.getNode().getTransX() +
                174.5 + 32); //Сместить вправо от зоны
    }

    @Override
    public GameConst.CardLocation getZoneLocation() { return this.zoneLocation; }

    public void setZoneUpdateLock(boolean lock) {
        // Locking only sets the flag; unlocking also runs updateZone at once so the visuals catch
        // up.
        if ((this.isUpdateLocked = lock) == false) this.updateZone(null);
    }

    /**
     * Поменять местами содержимое двух зон, оставляя карты до последней карты категории ZONE (включительно) на их местах.
     */
    public static void transferCardListData(ZoneSIGNI zone1, ZoneSIGNI zone2) {

        // Zone1's cards up to and including its last ZONE-category card are moved to the front of
        // zone2's list. With no ZONE card, skipped1 stays 0 and nothing moves.
        List<Card3D> listCards1 = zone1.getZoneCardList();
        List<Card3D> listCards2 = zone2.getZoneCardList();
        int skipped1 = 0, skipped2;

        // skipped1 ends one past the last ZONE card, e.g. ZONE cards at indices 0 and 2 give 3.
        for (int i = 0; i < listCards1.size(); i++) {
            if (listCards1.get(i).getCardIndex().getUnderType().getUnderCategory() == GameConst.CardUnderCategory.ZONE) {
                skipped1 = i + 1;
            }
        }

        // removeFirst taken skipped1 times and inserted at i keeps the moved cards in their order.
        for (int i = 0; i < skipped1; i++)
            listCards2.add(i, listCards1.removeFirst()); //Перенести все карты списка до последней карты категории ZONE (включительно)

        skipped2 = 0;

        // The scan starts after the cards moved in from zone1, so only zone2's own ZONE cards
        // count.
        for (int i = skipped1; i < listCards2.size(); i++) {
            if (listCards2.get(i).getCardIndex().getUnderType().getUnderCategory() == GameConst.CardUnderCategory.ZONE) {
                skipped2 = i + 1;
            }
        }

        // Trace: zone1 [Z1, s1], zone2 [Z2, s2] gives skipped1 1, list2 [Z1, Z2, s2], skipped2 2;
        // Z2 moves to list1, giving [Z2, s1], and list2 becomes [Z1, s2].
        for (int i = skipped1; i < skipped2; i++)
            listCards1.add(i - skipped1, listCards2.remove(skipped1)); //Перенести по индексу skipped1 до достижения карты категории ZONE

        // The lists cross over, so in the trace zone1 ends with [Z1, s2] and zone2 with [Z2, s1].
        zone1.setZoneListData(listCards2);
        zone2.setZoneListData(listCards1);
        // Cleared here and rebuilt below only from cards that have an instance and are not
        // ZONE-category.
        zone1.getZoneUnderCardsIndicators().clearAllCardIndicators();
        zone2.getZoneUnderCardsIndicators().clearAllCardIndicators();

        //Принудительно убираем с поля компоненты перекрёстов всех зон
        zone1.uninstallAllZoneCrossIndicators();
        zone2.uninstallAllZoneCrossIndicators();

        //Применим изменения к игровым объектам
        for (Card3D card3D : zone1.getZoneCardList()) {
            card3D.setOwnerZone(zone1);
            card3D.getCardIndex().setLocation(zone1.getZoneLocation()); //Обновить расположение карты

            if (card3D.getCardIndex().getIndexedInstance() != null &&
                    card3D.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE)
                zone1.getZoneUnderCardsIndicators().addUnderType(card3D.getCardIndex().getUnderType());
        }
        for (Card3D card3D : zone2.getZoneCardList()) {
            card3D.setOwnerZone(zone2);
            card3D.getCardIndex().setLocation(zone2.getZoneLocation()); //Обновить расположение карты

            if (card3D.getCardIndex().getIndexedInstance() != null &&
                    card3D.getCardIndex().getUnderType().getUnderCategory() != GameConst.CardUnderCategory.ZONE)
                zone2.getZoneUnderCardsIndicators().addUnderType(card3D.getCardIndex().getUnderType());
        }

        //Обновим слушатели
        zone1.resetListeners();
        zone2.resetListeners();

        //Выполним обновление зон
        zone1.updateZone(null);
        zone2.updateZone(null);
    }

    private void onMouseEntered() {
        // Tracers are shown only for a top card with an indexed instance during the ATTACK_SIGNI
        // phase.
        if (this.getTopCard() == null || this.getTopCard().getCardIndex().getIndexedInstance() == null ||
                Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId() != GameConst.GamePhase.ATTACK_SIGNI) return;

        CardIndex cardIndex = this.getTopCard().getCardIndex();

        RuleCheckCanAttackSIGNIZone ruleCheck = (RuleCheckCanAttackSIGNIZone) cardIndex.getIndexedInstance()
                .getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);

        // A count of 1 or less shows no tracers.
        if (ruleCheck.getRuleChecksNum() <= 1) return;

        if (this.aniAttackTracers == null) this.aniAttackTracers = new ArrayList<>();

        SIGNIZoneRuleCheck.SIGNIZonePositionGroup group = ruleCheck.check(cardIndex);

        // Every position the check marks ALLOW gets a red tracer from this zone to the opponent's
        // zone at that position.
        for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {

            if (group.getState(zonePosition) != SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW) continue;

            AnimationZoneTracer aniTracer = new AnimationZoneTracer(this,
                    FieldData.getZoneByLocation(
                            Game.GamePlayerRole.getOpponentRole(getZoneOwner(this)), zonePosition.getLocation()),
                            Color.RED, "tracer_atk");
            this.aniAttackTracers.add(aniTracer);
        }

        // Plays every tracer in the list, which onMouseExited empties before the next hover.
        this.aniAttackTracers.forEach(AnimationZoneTracer::play);
    }

    private void onMouseExited() {
        // The list is kept after clearing so later hovers reuse it.
        if (this.aniAttackTracers == null) return;
        this.aniAttackTracers.forEach(AnimationZoneTracer::stop);
        this.aniAttackTracers.clear();
    }

    @Override
    public void dispose() {
        // The hover handlers go first, so no new tracers start while the zone is being torn down.
        this.getNode().setOnMouseEntered(null);
        this.getNode().setOnMouseExited(null);

        if (this.getTopCard() != null)
            this.removeListeners(this.getTopCard().getCardIndex());

        this.onMouseExited();

        // Nulling the handlers and owner means a later resetListeners has nothing to remove or
        // reattach through them.
        this.handleListenerPower = null;
        this.handleListenerStateFlags = null;
        this.handleListenerAttackModifierFlags = null;
        this.lastListenerOwner = null;
        super.dispose();
    }

}
