package open.batoru.game._3d.textures;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class UtilTexture {
	/**
	 * Grayscales an image (turns it to a grayscale image).
	 * 
	 * @param image the image to grayscale.
	 * @return a new image whose content is a grayscaled one.
	 */
	public static WritableImage grayscale(Image image) {
		PixelReader reader = image.getPixelReader();
		WritableImage texture = new WritableImage(reader, (int) image.getWidth(), (int) image.getHeight());
		PixelWriter writer = texture.getPixelWriter();
		
		for(int x = 0; x < texture.getWidth(); x++)
			for(int y = 0; y < texture.getHeight(); y++)
				writer.setColor(x, y, reader.getColor(x, y).grayscale());
				
		return texture;
	}
	
	/**
	 * Cut out an image. IT would make the image cutted out from black, but with antialias.
	 * It'd be done by making each pixel a mix of black color and the pixel to process, but
	 * with a non full opaque value.
	 * 
	 * @param image the image to cut out.
	 * @return a new image whose content is a black cutted out image.
	 */
	public static WritableImage cutout(Image image) {
		PixelReader reader = image.getPixelReader();
		WritableImage texture = new WritableImage(reader, (int) image.getWidth(), (int) image.getHeight());
		PixelWriter writer = texture.getPixelWriter();
		
		for(int x = 0; x < texture.getWidth(); x++) {
			for(int y = 0; y < texture.getHeight(); y++) {
				Color c  = reader.getColor(x, y);
				if(c.getOpacity() != 0)
					writer.setColor(x, y, new Color(c.getRed(), c.getGreen(), c.getBlue(), 0.01));
			}
		}
		
		return texture;
	}
	
	/**
	 * Colored an image (turns it to a colored image). Basically it's done by taking each
	 * pixel brightness to write the @{param} color with the same brightness.
	 * 
	 * @param image the image to colorized.
	 * @return a new colored image.
	 */
	public static WritableImage colorize(Image image, Color color) {
		PixelReader reader = image.getPixelReader();
		WritableImage texture = new WritableImage(reader, (int) image.getWidth(), (int) image.getHeight());
		PixelWriter writer = texture.getPixelWriter();
		
		for(int x = 0; x < texture.getWidth(); x++) {
			for(int y = 0; y < texture.getHeight(); y++) {
				Color original = reader.getColor(x, y);
				double alpha = original.getOpacity();
				double brightness = original.getBrightness();
				
				// pixels can have a colored value anyway even if it's too transparent!
				if(alpha < 0.05 || brightness < 0.2) {
					writer.setColor(x, y, original);
					continue;
				}
				
				Color newColor = new Color(
						color.getRed() * brightness,
						color.getGreen() * brightness,
						color.getBlue() * brightness,
						alpha);

				writer.setColor(x, y, newColor);
			}
		}
		
		return texture;
	}
	
	/**
	 * Both images are read at every pixel of imageBelow, so imageOver must be at least as large as
	 * imageBelow. The result has the size of imageBelow.
	 */
	public static WritableImage combine(Image imageBelow, Image imageOver) {
		PixelReader readerBelow = imageBelow.getPixelReader();
		PixelReader readerOver = imageOver.getPixelReader();
		WritableImage texture = new WritableImage(readerBelow, (int) imageBelow.getWidth(), (int) imageBelow.getHeight());
		PixelWriter writer = texture.getPixelWriter();
				
		for(int x = 0; x < texture.getWidth(); x++) {
			for(int y = 0; y < texture.getHeight(); y++) {
				Color c1 = readerBelow.getColor(x, y);
				Color c2 = readerOver.getColor(x, y);
				
				writer.setColor(x, y, combine(c2, c1));
			}
		}
				
		return texture;
	}
	
	// alpha compositing of c1 over c2
	public static Color combine(Color c1, Color c2) {
		double a1 = c1.getOpacity();
		double a2 = c2.getOpacity();
		double a = a1 + a2 * (1.0 - a1);
		
		double r, g, b;
		// Both inputs fully transparent would give a division by zero, so transparent black is
		// returned instead.
		if (a != 0) {
		    r = (c1.getRed() * a1 + c2.getRed() * a2 * (1.0 - a1)) / a;
		    g = (c1.getGreen() * a1 + c2.getGreen() * a2 * (1.0 - a1)) / a;
		    b = (c1.getBlue() * a1 + c2.getBlue() * a2 * (1.0 - a1)) / a;
		} else {
			r = g = b = 0;
		}
		
		return new Color(r, g, b, a);
	}
	
	private UtilTexture() {}
}
