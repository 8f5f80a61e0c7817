package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game.FieldStackZone;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Special implementation of {@link ConstantModifier}, gain player ability.
 */
@Deprecated
public class PlayerAbilityGainModifier extends ConstantModifier
{
    @FunctionalInterface
    public interface SampleAbilityHandler
    {
        Ability getAbility();
    }

    /*** ------------------------------------------- FIELDS ------------------------------------------- ***/
    private final Game.GamePlayerRole rolePlayer;
    private FieldStackZone fieldZone;
    private SampleAbilityHandler handlerSample;

    private final Map<CardIndex, Ability> mapAbilities = new HashMap<>();

    /*** --------------------------------------- CONSTRUCTORS --------------------------------------- ***/

    /**
     * Constructor for player attached ability.
     *
     * @param rolePlayer Player role.
     * @param fieldZone Field zone to place ability indicator. Can be {@code null} to use the opponent's LRIG zone.
     * @param handlerSample Sample ability handler to generate a new ability instance.
     *                      <b>NEVER reuse a sample ability for another modifier.</b>
     */
    public PlayerAbilityGainModifier(Game.GamePlayerRole rolePlayer, FieldStackZone fieldZone, SampleAbilityHandler handlerSample)
    {
        this.rolePlayer = rolePlayer;
        // The fallback is resolved at construction, so the game UI must already exist when this
        // constructor runs.
        this.fieldZone = fieldZone != null ? fieldZone :
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer)).getLRIGZone();
        this.handlerSample = handlerSample;
    }

    /*** ------------------------------------ ADD/REMOVE LOGIC ------------------------------------- ***/

    @Override
    void internalEnable(CardIndex cardIndex)
    {
        // A new ability is requested on every enable and held per card; disable removes that one.
        Ability ability = handlerSample.getAbility();
        mapAbilities.put(cardIndex, ability);
        ability.setSourceCardId(getSourceAbility().getSourceCardId());
        ability.setSourceAttachAbility(getSourceAbility());
        ability.setSourceAttachPlayerRole(rolePlayer);
        ability.getFlags().addValue(AbilityConst.AbilityFlag.PLAYER_ATTACHED);
        // Initialised only after the source card, attaching ability and player role are set.
        ability.onAbilityInit();
        Game.getCurrentGame().getPlayerGameData(rolePlayer).addPlayerAbility(ability);

        // Constant abilities are updated; any other kind gets the enabled handler for this card.
        if (ability instanceof ConstantAbility)
            ((ConstantAbility) ability).update();
        else
            ability.callOnAbilityEnabledHandler(cardIndex);

        if (fieldZone != null)
            FX.run(() ->
            {
                // The indicator is installed with the opponent's field before the ability is added
                // to it.
                fieldZone.installZoneAttachedAbilitiesIndicator(UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer)));
                fieldZone.getZoneAttachedAbilitiesIndicator().addAbility(ability);
            });
    }

    @Override
    void internalDisable(CardIndex cardIndex)
    {
        Ability ability = mapAbilities.remove(cardIndex);
        CardAbilities.removePlayerAbility(ability);
        if (fieldZone != null)
            FX.run(() ->
            {
                // The indicator may not exist, so removal is skipped when it is null.
                if (fieldZone.getZoneAttachedAbilitiesIndicator() != null)
                    fieldZone.getZoneAttachedAbilitiesIndicator().removeAbility(ability);
            });
    }

    /*** ----------------------------------------- DISPOSE LOGIC ----------------------------------------- ***/

    @Override
    public void dispose()
    {
        fieldZone = null;
        handlerSample = null;
        mapAbilities.clear();

        super.dispose();
    }
}
