package selvoza.tile;

/**
 * Attributes of a map layer: name, offset, visibility, tint, parallax and opacity.
 */
public class LayerSettings {

	private int id;
	private String name;
	private float offsetX;
	private float offsetY;
	private boolean visible = true;
	/**
	 * Opaque white leaves the tiles' colours as they are.
	 */
	private int tintColor = 0xFFFFFFFF;
	private float parallaxX = 1;
	private float parallaxY = 1;
	/**
	 * Stored as alpha, 0 to 255, while setOpacity takes 0 to 1: 0.5 is kept as 127.5.
	 */
	private float opacity = 255;

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getTintColor() {
		return tintColor;
	}

	/**
	 * @param tintColor ARGB colour; null leaves the tint white
	 */
	public void setTintColor(Integer tintColor) {
		// The Integer is checked before unboxing, since unboxing null would throw.
		this.tintColor = tintColor == null ? 0xFFFFFFFF : tintColor;
	}

	public float getParallaxX() {
		return parallaxX;
	}

	public void setParallaxX(float parallaxX) {
		this.parallaxX = parallaxX;
	}

	public float getParallaxY() {
		return parallaxY;
	}

	public void setParallaxY(float parallaxY) {
		this.parallaxY = parallaxY;
	}

	/**
	 * @return opacity as an alpha value, 0 to 255
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * @param opacity opacity from 0 to 1, as in TMX files
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity * 255;
	}
}
