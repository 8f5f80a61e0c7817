package open.batoru.game.gfx;

import java.util.function.Function;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;

public class GFXZoneTopCardDecorator extends GFX {
	
	private final Zone zone;
	private final Function<CardIndex, GFX> handlerSample;
	
	private Zone.OnCardMovedHandler handler;
	private GFX gfx;
	
	/**
	 * Creates a GFX that decorates the top card of a specific zone with
	 * a GFX attached using a provided function.
	 * @param rolePlayer - one of two players on the field.
	 * @param location - the location of the zone to get the top card from.
	 * @param handlerSample - the function that provides the decorating GFX.
	 * @throws IllegalArgumentException if the requested zone is not supported by TopCardDecorator.
	 */
	public GFXZoneTopCardDecorator(Game.GamePlayerRole rolePlayer,
								   GameConst.CardLocation location,
								   Function<CardIndex, GFX> handlerSample) {
		Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
		if (zone == null)
			throw new IllegalArgumentException();
		this.zone = zone;
		this.handlerSample = handlerSample;
	}
	
	@Override
	protected void onAttached() {
		// The current top card is decorated right away, before the handler exists, so the
		// decoration does not wait for the next card move.
		updateNode();
		this.handler = (card3D, rearrangeType) -> updateNode();
		zone.setOnCardMoved(handler);
	}
	
	private void updateNode() {
		if (zone.getTotalCards() != 0) {
			if (gfx != null)
				gfx.detach();
			// Every card move builds a fresh GFX from handlerSample, even when the top card is
			// unchanged. The old one is detached first, so at most one stays attached.
			gfx = handlerSample.apply(zone.getTopCard().getCardIndex());
			gfx.attach();
		}
		else {
			if (gfx != null)
				gfx.detach();
			gfx = null;
		}
	}
	
	@Override
	protected void onDetached() {
		if (gfx != null)
			gfx.detach();
		gfx = null;
		// Drops the handler set in onAttached so zone moves no longer call updateNode.
		zone.removeCardMovedHandler(handler);
		handler = null;
	}
	
}
