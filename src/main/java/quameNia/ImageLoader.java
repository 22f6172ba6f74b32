/*
 * Loads one image from a classpath resource when constructed; on IOException the error goes to the
 * game's errorMsg and getImage returns null.
 */
package quameNia;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	private Image image = null;

	public ImageLoader(String name, SpaceRocketDemo game) {
		try {
			this.image = Image.createImage(this.getClass().getResourceAsStream(name));
		} catch (IOException e) {
			game.errorMsg(e);
		}
	}

	public final Image getImage() {
		return this.image;
	}
}
