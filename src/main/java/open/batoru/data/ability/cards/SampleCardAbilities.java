package open.batoru.data.ability.cards;

import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionDraw;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.ConstantAbilityShared;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityORCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.DownCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.cost.TrashCost;
import open.batoru.data.ability.modifiers.AbilityGainModifier;
import open.batoru.data.ability.modifiers.ColorModifier;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.data.ability.modifiers.OverrideModifier;
import open.batoru.data.ability.modifiers.PowerModifier;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.ui.FX;

/**
 * The abilities of the sample card pool, by primary image set, in the order of each card's text.
 * Effects run on the effect thread: each action they queue is waited for.
 */
public class SampleCardAbilities {

    public static List<Ability> create(String imageSet) {
        return switch (imageSet == null ? "" : imageSet) {
            // Akino, First Light: it is also red while you have a red SIGNI.
            case "SMP1-001" -> {
                TargetFilter filter = ownSIGNI();
                yield List.of(new ConstantAbility(new ColorModifier(cardIndex -> {
                    DataTable<CardIndex> data = filter.getExportedData();
                    for (int i = 0; i < data.size(); i++) {
                        if (hasColor(data.get(i), CardConst.CardColor.RED))
                            return AbilityCondition.ConditionState.OK;
                    }
                    return AbilityCondition.ConditionState.BAD;
                }, CardConst.CardColor.RED)));
            }
            // Akino, Blazing Step: when one of your SIGNI attacks, it gets +2000 power (once per turn).
            case "SMP1-003" -> {
                AutoAbility ability = new AutoAbility(() -> addPowerUntilEndOfTurn(getEvent().getCallerCardIndex(), 2000), GameConst.GameEventId.ATTACK);
                ability.setEventFilter(event -> isOwnSIGNI(ability, event.getCallerCardIndex()));
                ability.setUseLimit(1, false);
                yield List.of(ability);
            }
            // Akino, Crimson Crown: on grow, banish up to one SIGNI (8000 or less); coin: -5000 to all (once per game).
            case "SMP1-004" -> {
                AutoAbility abilityEnter = onEnter(() -> banishTargets(0, 1, 8000));
                ActionAbility abilityAction = new ActionAbility(CardConst.UseTiming.MAIN | CardConst.UseTiming.ATTACK, () -> {
                    DataTable<CardIndex> data = opponentSIGNI(0).getExportedData();
                    for (int i = 0; i < data.size(); i++)
                        addPowerUntilEndOfTurn(data.get(i), -5000);
                });
                abilityAction.setCost(new CoinCost(1));
                abilityAction.setUseLimit(1, true);
                yield List.of(abilityEnter, abilityAction);
            }
            // Pip, Handy Helper: on grow, draw a card.
            case "SMP1-006" -> List.of(onEnter(() -> draw(1)));
            // Flare Burst: choose one: banish a SIGNI (10000 or less), or draw two.
            case "SMP1-007" -> {
                ARTSAbility ability = new ARTSAbility(null);
                ability.setModes(1, 1, () -> banishTargets(1, 1, 10000), () -> draw(2));
                yield List.of(ability);
            }
            // Key of the Ember Gate: your red SIGNI get +1000 power; down it to add a SIGNI from your trash to your hand, once per game.
            case "SMP1-008" -> {
                ActionAbility ability = new ActionAbility(() -> {
                    Game.GamePlayerRole roleOwner = getAbility().getAbilityOwner();
                    returnToHand(pickTargets(roleOwner, new TargetFilter(TargetFilter.TargetHint.GENERIC, roleOwner).own().fromLocation(GameConst.CardLocation.TRASH).SIGNI(), 1, 1));
                });
                ability.setCost(new DownCost());
                ability.setUseLimit(1, true);
                yield List.of(new ConstantAbilityShared(ownSIGNI(), new PowerModifier(withColor(CardConst.CardColor.RED), 1000)), ability);
            }
            // Ember Scout: life burst, banish a SIGNI (5000 or less).
            case "SMP1-011" -> List.of(lifeBurstBanish(5000));
            // Cinder Guard: on enter, exclude up to one card from the opponent's trash.
            case "SMP1-012" -> List.of(onEnter(() -> {
                Game.GamePlayerRole roleOwner = getAbility().getAbilityOwner();
                DataTable<CardIndex> data = pickTargets(roleOwner, new TargetFilter(TargetFilter.TargetHint.EXCLUDE, roleOwner)
                        .ownedBy(Game.GamePlayerRole.getOpponentRole(roleOwner)).fromLocation(GameConst.CardLocation.TRASH), 0, 1);
                for (int i = 0; i < data.size(); i++)
                    CardAbilities.addActionAndWait(new ActionExclude(data.get(i)));
            }));
            // Spark Sprite: on enter, put the top card of your deck into the ener zone.
            case "SMP1-013" -> List.of(onEnter(() -> enerCharge(1)));
            // Flame Lancer: on enter, pay R to banish a SIGNI (3000 or less).
            case "SMP1-014" -> {
                AutoAbility ability = onEnter(() -> banishTargets(1, 1, 3000));
                ability.setCost(new EnerCost("R"));
                yield List.of(ability);
            }
            // Bright Herald: your other white SIGNI get +1000 power.
            case "SMP1-015" -> {
                Ability[] self = new Ability[1];
                self[0] = new ConstantAbilityShared(ownSIGNI(), new PowerModifier(cardIndex ->
                        cardIndex != self[0].getSourceCardIndex() && hasColor(cardIndex, CardConst.CardColor.WHITE) ?
                                AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD, 1000));
                yield List.of(self[0], new LifeBurstAbility(() -> setTargets(1, 1, opponentSIGNI(0, 2)), SampleCardAbilities::returnTargetsToHand));
            }
            // Halo Sentinel: your other SIGNI gain "when this SIGNI attacks, it gets +1000 power".
            case "SMP1-016" -> {
                Ability[] self = new Ability[1];
                self[0] = new ConstantAbilityShared(ownSIGNI(), new AbilityGainModifier(cardIndex -> cardIndex != self[0].getSourceCardIndex() ?
                        AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD, cardIndex -> {
                    // The gained ability joins the card's abilities after its own ones.
                    Ability ability = onSelf(new AutoAbility(() -> addPowerUntilEndOfTurn(getAbility().getSourceCardIndex(), 1000), GameConst.GameEventId.ATTACK));
                    ability.setAbilityId(cardIndex.getIndexedInstance().getAbilityList().size());
                    ability.setSourceCardIndex(cardIndex);
                    cardIndex.getIndexedInstance().getAbilityList().add(ability);
                    return ability;
                }));
                yield List.of(self[0]);
            }
            // Blaze Knight: when it attacks, pay R to banish a SIGNI (7000 or less), once per turn.
            case "SMP1-017" -> {
                AutoAbility ability = onSelf(new AutoAbility(() -> banishTargets(1, 1, 7000), GameConst.GameEventId.ATTACK));
                ability.setCost(new EnerCost("R"));
                ability.setUseLimit(1, false);
                yield List.of(ability);
            }
            // Radiant Seraph: pay W and down it to down a SIGNI of the opponent.
            case "SMP1-018" -> {
                ActionAbility ability = new ActionAbility(() -> {
                    DataTable<CardIndex> data = pickTargets(getAbility().getAbilityOwner(), opponentSIGNI(0), 1, 1);
                    for (int i = 0; i < data.size(); i++)
                        DownCost.down(data.get(i));
                });
                ability.setCost(new EnerCost("W"), new DownCost());
                yield List.of(ability);
            }
            // Firestorm: banish up to two SIGNI (5000 or less); life burst, banish one (7000 or less).
            case "SMP1-019" -> List.of(new SpellAbility(() -> setTargets(0, 2, 5000), SampleCardAbilities::banishTargets), lifeBurstBanish(7000));
            // Purifying Light: additional cost, a card from the hand; draw one, two if it was paid; life burst, draw one.
            case "SMP1-020" -> {
                SpellAbility ability = new SpellAbility(() -> draw(((CheckZoneAbility) getAbility()).hasPaidAdditionalCost() ? 2 : 1));
                ability.setAdditionalCost(new TrashCost(GameConst.CardLocation.HAND, 1));
                yield List.of(ability, new LifeBurstAbility(() -> draw(1)));
            }
            // Aiyai, Current Dancer: pay B to draw a card, once per turn.
            case "SMP2-003" -> {
                ActionAbility ability = new ActionAbility(() -> draw(1));
                ability.setCost(new EnerCost("B"));
                ability.setUseLimit(1, false);
                yield List.of(ability);
            }
            // Aiyai, Abyssal Queen: when an opponent's SIGNI is banished, draw a card; coin x2: freeze the opponent's SIGNI (once per game).
            case "SMP2-004" -> {
                AutoAbility ability = new AutoAbility(() -> draw(1), GameConst.GameEventId.BANISH);
                ability.setEventFilter(event -> event.getCallerCardIndex() != null &&
                        event.getCallerCardIndex().getCurrentOwnerSafe() != ability.getAbilityOwner());
                ActionAbility abilityFreeze = new ActionAbility(() -> {
                    DataTable<CardIndex> data = opponentSIGNI(0).getExportedData();
                    FX.run(() -> {
                        for (int i = 0; i < data.size(); i++)
                            data.get(i).getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.FROZEN);
                    });
                });
                abilityFreeze.setCost(new CoinCost(2));
                abilityFreeze.setUseLimit(1, true);
                yield List.of(ability, abilityFreeze);
            }
            // Riptide Gambit: bet a coin; draw two, three if bet.
            case "SMP2-006" -> {
                ARTSAbility ability = new ARTSAbility(() -> draw(((CheckZoneAbility) getAbility()).hasUsedBet() ? 3 : 2));
                ability.setBetCost(new CoinCost(1));
                yield List.of(ability);
            }
            // Coral Colossus: can't be banished by the opponent's effects.
            case "SMP2-007" -> List.of(replaceBanishByOpponent((cardIndex, event) -> event.getCallerCardIndex() == cardIndex, overrideAction -> List.of()));
            // Tidal Convergence: draw two, then add a card from your ener zone to your hand.
            case "SMP2-008" -> List.of(new PieceAbility(() -> {
                draw(2);
                Game.GamePlayerRole roleOwner = getAbility().getAbilityOwner();
                returnToHand(pickTargets(roleOwner, new TargetFilter(TargetFilter.TargetHint.GENERIC, roleOwner).own().fromLocation(GameConst.CardLocation.ENER), 1, 1));
            }));
            // Tide Scout: life burst, draw two.
            case "SMP2-011" -> List.of(new LifeBurstAbility(() -> draw(2)));
            // Coral Guard: when another of your SIGNI would be banished by the opponent's effect, it is put into the trash instead.
            case "SMP2-012" -> List.of(replaceBanishByOpponent((cardIndex, event) -> event.getCallerCardIndex() != cardIndex && event.getCallerCardIndex().isSIGNIOnField(),
                    overrideAction -> List.of(new ActionTrash(overrideAction.getCardIndex()))));
            // Shade Imp: on enter, a SIGNI of the opponent gets -2000 power.
            case "SMP2-013" -> List.of(onEnter(() -> {
                DataTable<CardIndex> data = pickTargets(getAbility().getAbilityOwner(), opponentSIGNI(0), 1, 1);
                for (int i = 0; i < data.size(); i++)
                    addPowerUntilEndOfTurn(data.get(i), -2000);
            }));
            // Deep Oracle: on enter, pay B to draw a card.
            case "SMP2-014" -> {
                AutoAbility ability = onEnter(() -> draw(1));
                ability.setCost(new EnerCost("B"));
                yield List.of(ability);
            }
            // Forest Warden: +2000 power while your LRIG is green.
            case "SMP2-015" -> List.of(new ConstantAbility(new PowerModifier(cardIndex -> hasLRIGColor(cardIndex, CardConst.CardColor.GREEN) ?
                    AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD, 2000)), new LifeBurstAbility(() -> enerCharge(1)));
            // Mire Hound: when it is banished, the opponent puts a card from their hand into the trash.
            case "SMP2-016" -> {
                AutoAbility ability = onSelf(new AutoAbility(() -> trashFromHand(Game.GamePlayerRole.getOpponentRole(getAbility().getAbilityOwner()), 1),
                        GameConst.GameEventId.BANISH));
                ability.setActiveLocations(GameConst.CardLocation.SIGNI_LEFT, GameConst.CardLocation.SIGNI_CENTER,
                        GameConst.CardLocation.SIGNI_RIGHT, GameConst.CardLocation.ENER);
                yield List.of(ability);
            }
            // Leviathan Pup: when it attacks, draw a card, once per turn.
            case "SMP2-017" -> {
                AutoAbility ability = onSelf(new AutoAbility(() -> draw(1), GameConst.GameEventId.ATTACK));
                ability.setUseLimit(1, false);
                yield List.of(ability);
            }
            // Ancient Oak: pay G or B for +3000 power.
            case "SMP2-018" -> {
                ActionAbility ability = new ActionAbility(() -> addPowerUntilEndOfTurn(getAbility().getSourceCardIndex(), 3000));
                ability.setCost(new AbilityORCost(new EnerCost("G"), new EnerCost("B")));
                yield List.of(ability);
            }
            // Undertow: return a SIGNI of level 2 or less to its owner's hand; life burst, draw a card.
            case "SMP2-019" -> List.of(new SpellAbility(() -> setTargets(1, 1, opponentSIGNI(0, 2)), SampleCardAbilities::returnTargetsToHand),
                    new LifeBurstAbility(() -> draw(1)));
            // Growth Surge: costs G less for each of your green SIGNI; put the top two cards of your deck into the ener zone;
            // life burst, put the top card into the ener zone.
            case "SMP2-020" -> {
                SpellAbility ability = new SpellAbility(() -> enerCharge(2));
                TargetFilter filter = ownSIGNI();
                ability.setCostModifier(() -> {
                    DataTable<CardIndex> data = filter.getExportedData();
                    int numGreen = 0;
                    for (int i = 0; i < data.size(); i++)
                        numGreen += hasColor(data.get(i), CardConst.CardColor.GREEN) ? 1 : 0;
                    String reduction = "G".repeat(numGreen);
                    return numGreen == 0 ? null : new CostModifier(() -> new EnerCost(reduction), CostModifier.ModifierMode.REDUCE);
                });
                yield List.of(ability, new LifeBurstAbility(() -> enerCharge(1)));
            }
            // Twin Moon, Waxing and Waning: down it to turn it over.
            case "SMP2-021", "SMP2-021B" -> {
                ActionAbility ability = new ActionAbility(SampleCardAbilities::turnOver);
                ability.setCost(new DownCost());
                yield List.of(ability);
            }
            // Forged Blade: the opponent's spells don't affect it.
            case "SMP1-021" -> List.of(new ConstantAbility(new RuleCheckModifier(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED, args -> {
                Ability source = args[1] instanceof GameAction<?> action ? action.getSourceAbility() : args[1] instanceof Ability ability ? ability : null;
                return source instanceof SpellAbility && source.getAbilityOwner() != ((CardIndex) args[0]).getCurrentOwnerSafe() ?
                        RuleCheck.RuleCheckState.BLOCK : RuleCheck.RuleCheckState.IGNORE;
            })));
            // Pact Blade: on enter, put a card from your hand into the trash; if you do, draw two.
            case "SMP1-022" -> List.of(onEnter(() -> {
                if (trashFromHand(getAbility().getAbilityOwner(), 1) > 0)
                    draw(2);
            }));
            // Forbidden Relic: the opponent puts two cards from their hand into the trash.
            case "SMP1-023" -> List.of(new SpellAbility(() -> trashFromHand(Game.GamePlayerRole.getOpponentRole(getAbility().getAbilityOwner()), 2)));
            // Gilded Idol: on enter, draw a card.
            case "SMP1-024" -> List.of(onEnter(() -> draw(1)));
            default -> List.of();
        };
    }

    /**
     * Coral Colossus is put on the field by putting two of its owner's SIGNI into the trash.
     */
    public static CardAbilities.UseCondition getUseCondition(String imageSet) {
        return "SMP2-007".equals(imageSet) ? new CardAbilities.UseCondition(ownSIGNI(), 2) : null;
    }

    /* ---- building blocks ---- */

    private static Ability getAbility() {
        return CardAbilities.getEffectCallbackAction().getSourceAbility();
    }

    private static open.batoru.data.ability.events.GameEvent getEvent() {
        return EffectBucket.getCurrentResolvingEvent();
    }

    /**
     * Triggered by events its own card causes.
     */
    private static AutoAbility onSelf(AutoAbility ability) {
        ability.getFlags().addValue(AbilityConst.AbilityFlag.SELF_SOURCE_ONLY);
        return ability;
    }

    /**
     * "When this card enters the field": a SIGNI put there, or an LRIG grown into.
     */
    private static AutoAbility onEnter(open.batoru.data.ability.AbilityEffectNoSource effect) {
        return onSelf(new AutoAbility(effect, GameConst.GameEventId.ENTER, GameConst.GameEventId.GROW));
    }

    /**
     * Replaces the banish of a card of its owner by an effect of the opponent, where the condition holds for the card
     * that has this ability.
     */
    private static ConstantAbility replaceBanishByOpponent(OverrideAction.OverrideCondition condition, OverrideAction.OverrideActionsHandler handler) {
        return new ConstantAbility(new OverrideModifier(() -> new OverrideAction(GameConst.GameEventId.BANISH, 0, false,
                (cardIndex, event) -> condition.test(cardIndex, event) && event.getSourceAbility() != null &&
                        event.getSourceAbility().getAbilityOwner() != cardIndex.getCurrentOwnerSafe(),
                handler)));
    }

    private static boolean isOwnSIGNI(Ability ability, CardIndex cardIndex) {
        return cardIndex != null && cardIndex.getCardReference() != null && CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType())
                && cardIndex.getCurrentOwnerSafe() == ability.getAbilityOwner();
    }

    private static boolean hasColor(CardIndex cardIndex, CardConst.CardColor color) {
        return cardIndex.getIndexedInstance() != null && cardIndex.getIndexedInstance().getColor().matches(color);
    }

    private static AbilityConditionWithSource withColor(CardConst.CardColor color) {
        return cardIndex -> hasColor(cardIndex, color) ? AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD;
    }

    private static boolean hasLRIGColor(CardIndex cardIndex, CardConst.CardColor color) {
        FieldZone zone = (FieldZone) FieldData.getZoneByLocation(cardIndex.getCurrentOwnerSafe(), GameConst.CardLocation.LRIG);
        return zone != null && FieldZone.isOccupied(zone) && hasColor(zone.getTopCard().getCardIndex(), color);
    }

    /**
     * SIGNI on the field of the card being built (its code runs with the card as default source).
     */
    private static TargetFilter ownSIGNI() {
        return new TargetFilter().own().SIGNI();
    }

    /**
     * The opponent's SIGNI on the field, with at most this power (0 for any).
     */
    private static TargetFilter opponentSIGNI(double maxPower) {
        return opponentSIGNI(maxPower, GameConst.GAME_MAX_LEVEL);
    }

    /**
     * The opponent's SIGNI on the field, with at most this power (0 for any) and level.
     */
    private static TargetFilter opponentSIGNI(double maxPower, int maxLevel) {
        Game.GamePlayerRole roleOwner = getAbility().getAbilityOwner();
        TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.GENERIC, roleOwner)
                .ownedBy(Game.GamePlayerRole.getOpponentRole(roleOwner)).SIGNI().withLevel(0, maxLevel);
        if (maxPower <= 0)
            return filter;
        DataTable<CardIndex> data = filter.getExportedData();
        DataTable<CardIndex> dataMatched = new DataTable<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getIndexedInstance().getPower().getValue() <= maxPower)
                dataMatched.add(data.get(i));
        }
        return new TargetFilter(TargetFilter.TargetHint.GENERIC, roleOwner)
                .ownedBy(Game.GamePlayerRole.getOpponentRole(roleOwner)).SIGNI().match(dataMatched);
    }

    /**
     * The chooser picks the cards on their client; the other client receives the picks.
     */
    private static DataTable<CardIndex> pickTargets(Game.GamePlayerRole roleChooser, TargetFilter filter, int minPicks, int maxPicks) {
        GameAction<CardIndex> action = PlayerControl.isChoosingPlayer(roleChooser) ?
                new ActionManualTargetCard(minPicks, maxPicks, filter, null, AbilityConst.ChoiceLogic.DEFAULT) :
                new ActionPlayerChoiceCard(filter);
        return CardAbilities.addActionAndWait(action).getDataTable();
    }

    /**
     * The player puts cards of their choice from their hand into the trash; returns how many.
     */
    private static int trashFromHand(Game.GamePlayerRole rolePlayer, int numCards) {
        DataTable<CardIndex> data = pickTargets(rolePlayer,
                new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).own().fromLocation(GameConst.CardLocation.HAND), numCards, numCards);
        for (int i = 0; i < data.size(); i++)
            CardAbilities.addActionAndWait(new ActionTrash(data.get(i)));
        return data.size();
    }

    private static void draw(int numCards) {
        CardAbilities.addActionAndWait(new ActionDraw(getAbility().getAbilityOwner(), numCards));
    }

    private static void banish(DataTable<CardIndex> data) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null)
                CardAbilities.addActionAndWait(new ActionBanish(data.get(i)));
        }
    }

    private static void banishTargets(int minPicks, int maxPicks, double maxPower) {
        banish(pickTargets(getAbility().getAbilityOwner(), opponentSIGNI(maxPower), minPicks, maxPicks));
    }

    /**
     * Check-zone abilities choose their targets before the effect, which then reads them again.
     */
    private static void setTargets(int minPicks, int maxPicks, double maxPower) {
        setTargets(minPicks, maxPicks, opponentSIGNI(maxPower));
    }

    private static void setTargets(int minPicks, int maxPicks, TargetFilter filter) {
        ((CheckZoneAbility) getAbility()).setTargets(pickTargets(getAbility().getAbilityOwner(), filter, minPicks, maxPicks));
    }

    private static void returnTargetsToHand() {
        returnToHand(((CheckZoneAbility) getAbility()).getTargets());
    }

    private static void returnToHand(DataTable<CardIndex> data) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null)
                CardAbilities.addActionAndWait(new ActionReturnToHand(data.get(i)));
        }
    }

    /**
     * Puts the top cards of the owner's deck into the ener zone, one at a time.
     */
    private static void enerCharge(int numCards) {
        for (int i = 0; i < numCards; i++) {
            Zone zoneDeck = FieldData.getZoneByLocation(getAbility().getAbilityOwner(), GameConst.CardLocation.DECK_MAIN);
            if (zoneDeck == null || zoneDeck.getTopCard() == null)
                return;
            CardAbilities.addActionAndWait(new ActionPutInEner(zoneDeck.getTopCard().getCardIndex()));
        }
    }

    /**
     * The card takes the identity of its other face and keeps its states.
     */
    private static void turnOver() {
        CardIndex cardIndex = getAbility().getSourceCardIndex();
        String imageSetPair = cardIndex.getCardReference().getDoubleFacedCardPairObject().getImageSets().getPrimaryImageSet();
        FX.run(() -> {
            int id = cardIndex.getId(), flagsState = cardIndex.getIndexedInstance().getCardStateFlags().getValue() & GameConst.CardStateFlag.MASK_STATE_FLAGS;
            cardIndex.clearImageSet();
            cardIndex.getSourceCard3D().setImageSet(id, imageSetPair);
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(flagsState);
            cardIndex.markAsKnownByBothPlayers(true);
        });
    }

    private static void banishTargets() {
        banish(((CheckZoneAbility) getAbility()).getTargets());
    }

    private static LifeBurstAbility lifeBurstBanish(double maxPower) {
        return new LifeBurstAbility(() -> setTargets(1, 1, maxPower), SampleCardAbilities::banishTargets);
    }

    /**
     * The power change lasts until the end of the turn, or until the card leaves the field.
     */
    private static void addPowerUntilEndOfTurn(CardIndex cardIndex, double power) {
        if (cardIndex == null || cardIndex.getIndexedInstance() == null)
            return;
        FX.run(() -> {
            ModifiableVariable.ModifiableValueReference<Double> valueReference = cardIndex.getIndexedInstance().getPower().addValue(power);
            ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, ChronoDuration.endOfTurn());
            record.setOnChronoRecordExpired(() -> {
                if (cardIndex.getIndexedInstance() != null)
                    cardIndex.getIndexedInstance().getPower().removeValue(valueReference);
            });
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        });
    }

    /**
     * Returns a card to its owner's hand.
     */
    private static class ActionReturnToHand extends TransientCardGameAction {
        ActionReturnToHand(CardIndex cardIndex) {
            super(cardIndex);
        }

        @Override
        protected void dispatch() {
            dispatchMove(GameConst.CardLocation.HAND, null);
        }
    }
}
