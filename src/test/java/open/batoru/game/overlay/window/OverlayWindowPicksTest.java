/*
 * Checks how pick windows set their confirm and skip buttons from the picked count, the pick
 * limits, an optional condition and chosen costs. It also checks that an ability window can lock
 * on one choice. The first three tests build their windows on the test thread, and the last two
 * run through onFx. Each button state is read right after an update.
 */
package open.batoru.game.overlay.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.FXThread;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ActionAbility;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayConst;

class OverlayWindowPicksTest
{
    @BeforeAll
    static void startToolkit()
    {
        FXThread.start();
    }

    /**
     * Runs the checks on the FX thread (WebView and 3D cards live there) and waits for them.
     */
    private static void onFx(final Runnable checks) throws Exception
    {
        FXThread.run(20, checks);
    }

    @Test
    void cardWindowLightsSlotsForEveryCountAndKeepsTheLimits()
    {
        // Two slots (min 2, no upper limit): counts past the slots light them all.
        final OverlayWindowCard window = new OverlayWindowCard("t", "d", 2, 100);
        // One pick is below the minimum of two, so confirm stays disabled.
        window.updatePickedCount(1);
        assertTrue(window.getConfirmButton().isDisabled());
        // Three picks exceed the two slots yet still enable confirm.
        window.updatePickedCount(3);
        assertFalse(window.getConfirmButton().isDisabled());
        // Dropping back to zero disables it again, so the state follows each update.
        window.updatePickedCount(0);
        assertTrue(window.getConfirmButton().isDisabled());

        // With BOOLEAN logic and limits 0 to 2, one pick leaves confirm disabled and two picks
        // enable it.
        final OverlayWindowCard windowBoolean = new OverlayWindowCard("t", null, 0, 2, AbilityConst.ChoiceLogic.BOOLEAN);
        windowBoolean.updatePickedCount(1);
        assertTrue(windowBoolean.getConfirmButton().isDisabled());
        windowBoolean.updatePickedCount(2);
        assertFalse(windowBoolean.getConfirmButton().isDisabled());
    }

    @Test
    void cardListWindowSkipsConfirmsWithinLimitsAndAutoConfirms()
    {
        // Built with only a title, a description and a list, the window is for viewing, and its
        // button reads Close.
        final OverlayWindowCardList windowView = new OverlayWindowCardList("t", null, List.of());
        assertEquals(OverlayConst.BUTTON_TEXT_CLOSE, windowView.getConfirmButton().getText());

        // No valid target and no condition: a required pick can't be made, so the window can be
        // closed.
        final OverlayWindowCardList window = new OverlayWindowCardList("t", "d", List.of(), null, null, 1, 2);
        assertFalse(window.getConfirmButton().isDisabled());
        // Once a count is reported, zero is below the minimum of one and three is above the
        // maximum of two, so both disable confirm.
        window.updatePickedCount(0);
        assertTrue(window.getConfirmButton().isDisabled());
        window.updatePickedCount(3);
        assertTrue(window.getConfirmButton().isDisabled());

        final OverlayWindowCardList windowOptional = new OverlayWindowCardList("t", "d", List.of(), null, list -> list.size() == 2, 0, 2);
        // A minimum of zero makes the button a Skip button while nothing is picked; one pick turns
        // it into Confirm.
        assertEquals(OverlayConst.BUTTON_TEXT_SKIP, windowOptional.getConfirmButton().getText());
        windowOptional.updatePickedCount(1);
        assertEquals(OverlayConst.BUTTON_TEXT_CONFIRM, windowOptional.getConfirmButton().getText());
        // The condition asks for two picked cards and there are none in the list.
        assertTrue(windowOptional.getConfirmButton().isDisabled());

        final OverlayWindowCardList windowAuto = new OverlayWindowCardList("t", "d", List.of(), null, null, 1, 1);
        final AtomicInteger confirmed = new AtomicInteger();
        // Counts each confirm, so the test sees whether auto-confirm fired the button.
        windowAuto.getConfirmButton().setOnAction(e -> confirmed.incrementAndGet());
        windowAuto.setAutoConfirm(true);
        // Zero picks is below the single required pick, so nothing fires; reaching one fires
        // confirm exactly once.
        windowAuto.updatePickedCount(0);
        assertEquals(0, confirmed.get());
        windowAuto.updatePickedCount(1);
        assertEquals(1, confirmed.get());
    }

    @Test
    void growWindowWaitsForTheCostAndSwitchesCosts()
    {
        final DataTable<String> costs = new DataTable<>();
        costs.add("RR");
        costs.add("W");
        final OverlayWindowGrow window = new OverlayWindowGrow("t", "d", List.of(), costs,
                new CardIndex(GameConst.CardLocation.LRIG), new CardIndex(GameConst.CardLocation.DECK_LRIG));
        // Confirm waits for a cost to be chosen, while skip is usable at once.
        assertTrue(window.getConfirmButton().isDisabled());
        assertFalse(window.getSkipButton().isDisabled());

        final List<String> chosen = new ArrayList<>();
        window.setOnPayCostChanged(chosen::add);
        // The first and last toggles found by style class are taken as the two costs.
        final List<ToggleButton> buttons = window.lookupAll(".toggle-button").stream().map(ToggleButton.class::cast).toList();
        buttons.getFirst().fire();
        buttons.getLast().fire();
        // Firing the first toggle reports nothing; only the switch to the second reports its cost,
        // W.
        assertEquals(List.of("W"), chosen);
        assertTrue(buttons.getLast().isSelected());
        // Choosing a cost alone does not enable confirm.
        assertTrue(window.getConfirmButton().isDisabled());

        final DataTable<String> noCost = new DataTable<>();
        noCost.add("");
        // A table holding one empty cost enables confirm from the start, here with no description
        // and no second index.
        assertFalse(new OverlayWindowGrow("t", null, List.of(), noCost, new CardIndex(GameConst.CardLocation.LRIG), null)
                .getConfirmButton().isDisabled());
    }

    @Test
    void abilityWindowLocksOnAChoiceUntilUnlocked() throws Exception
    {
        // Two abilities from cards in different locations give the window two rows.
        final ActionAbility first = new ActionAbility(() -> {}), second = new ActionAbility(() -> {});
        first.setSourceCardIndex(new CardIndex(GameConst.CardLocation.SIGNI_LEFT));
        second.setSourceCardIndex(new CardIndex(GameConst.CardLocation.ENER));
        final List<Integer> chosen = new ArrayList<>();
        onFx(() -> {
            final OverlayWindowEffectActivateAction window = new OverlayWindowEffectActivateAction(List.of(first, second));
            window.setOnAbilityChosen(chosen::add);
            final List<HBox> rows = window.getContentNode().getChildren().stream().map(HBox.class::cast).toList();
            // Rows are clicked by calling their handlers with a null event. The click on the last
            // row records index 1 and locks the window, so the click on the first row is ignored.
            rows.getLast().getOnMouseClicked().handle(null);
            rows.getFirst().getOnMouseClicked().handle(null);
            assertEquals(List.of(1), chosen);
            // Unlocking lets the next click through, which records index 0.
            window.setLock(false);
            rows.getFirst().getOnMouseClicked().handle(null);
            assertEquals(List.of(1, 0), chosen);
        });
    }

    @Test
    void cardListWindowOpenedWithEnoughPicksCanBeConfirmed() throws Exception
    {
        onFx(() -> {
            final Card3D card3D = new Card3D(new CardIndex(GameConst.CardLocation.TRASH, 5));
            final CardPicker picker = new CardPicker(1, 1);
            picker.pick(card3D);
            // The picker already holds the one card, and the window takes its count from it.
            final OverlayWindowCardList window = new OverlayWindowCardList("t", "d", List.of(card3D), picker, 1);
            assertEquals(1, window.getPickedCount());
            assertFalse(window.getConfirmButton().isDisabled());
            // Rebuilding the list keeps confirm enabled, with the pick still counted.
            window.updateList();
            assertFalse(window.getConfirmButton().isDisabled());
        });
    }
}
