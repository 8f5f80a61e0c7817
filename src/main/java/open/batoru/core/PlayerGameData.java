package open.batoru.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;

public class PlayerGameData implements Disposable {

    private final List<Ability> listPlayerAbilities = new ArrayList<>();
    private boolean shouldReorderEffectsAtOnce;

    public void addPlayerAbility(final Ability ability) {
        if (ability instanceof ActionAbility) {
            // Only action abilities get an id: 100 plus the current list size, plus another 100
            // for non-HOST owners, e.g. a guest's third ability (size 2) gets 202.
            ability.setAbilityId(100 + listPlayerAbilities.size() + (ability.getAbilityOwner() == Game.GamePlayerRole.HOST ? 0 : 100));
        }
        listPlayerAbilities.add(ability);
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
