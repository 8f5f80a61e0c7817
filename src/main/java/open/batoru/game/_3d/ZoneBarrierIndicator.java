/*
 * Shows a count over a small plane that cannot be clicked and is tinted by barrier type, using a
 * number display in the same colour. add and remove change the count by one, show the new value
 * and return it.
 */
package open.batoru.game._3d;

import open.batoru.ImageCache;
import open.batoru.game.FieldZoneBarrierIndicators;
import open.batoru.game.FieldZoneNumbers;

public class ZoneBarrierIndicator extends Plane {
	
	private int count;
	private final FieldZoneNumbers numbers;
	
	public ZoneBarrierIndicator(FieldZoneBarrierIndicators.BarrierType barrierType) {
		super(75, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/barrier/indicator")));
		
		this.getMaterial().setDiffuseColor(barrierType.getColor());
		
		numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
		numbers.setColor(barrierType.getColor());
		
		this.getChildren().add(numbers);
		numbers.setScale(0.5);
		// A negative z draws the numbers just in front of the plane face.
		numbers.setTransZ(-4);

		this.setMouseTransparent(true);
	}
	
	public int add() {
		numbers.setValue(++count);
		return count;
	}
	
	public int remove() {
		// Nothing stops the count at zero, so it can go negative.
		numbers.setValue(--count);
		return count;
	}
	
}
