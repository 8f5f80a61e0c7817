package open.batoru.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;

public class PlayerGameData implements Disposable {

    private final List<Ability> listPlayerAbilities = new ArrayList<>();
    private boolean shouldReorderEffectsAtOnce;
    private int numAddedAbilities;

    public void addPlayerAbility(final Ability ability) {
        if (ability instanceof ActionAbility) {
            // Only action abilities get an id: 100 plus the number of abilities added before, plus
            // another 100 for non-HOST owners, e.g. a guest's third ability gets 202. A removed
            // ability's id is not given again.
            ability.setAbilityId(100 + numAddedAbilities + (ability.getAbilityOwner() == Game.GamePlayerRole.HOST ? 0 : 100));
        }
        listPlayerAbilities.add(ability);
        numAddedAbilities++;
    }

    public void removePlayerAbility(final Ability ability) {
        // Unknown abilities are ignored; known ones are disabled before they leave the list.
        if (listPlayerAbilities.contains(ability)) {
            ability.disable();
            listPlayerAbilities.remove(ability);
        }
    }

    public List<Ability> getPlayerAbilities() {
        // Read-only view; changes go through add and remove.
        return Collections.unmodifiableList(listPlayerAbilities);
    }

    public void setShouldReorderEffectsAtOnce(final boolean set) {
        this.shouldReorderEffectsAtOnce = set;
    }

    public boolean shouldReorderEffectsAtOnce() {
        return shouldReorderEffectsAtOnce;
    }

    @Override
    public void dispose() {
        listPlayerAbilities.forEach(Ability::dispose);
        listPlayerAbilities.clear();
    }

}
