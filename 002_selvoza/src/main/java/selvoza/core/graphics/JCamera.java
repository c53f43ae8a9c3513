package selvoza.core.graphics;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * The camera of a room: an object whose position is the centre of the view and whose size is the
 * view size. It zooms, tracks an object, shakes, and can be locked or kept inside the room. When
 * the room renders, the camera maps room pixels onto the canvas: the view is scaled to fit the
 * canvas and centred in it, the inverse of JRoom's screen-to-room mapping.
 */
public class JCamera extends JObj {
	/** Pixels per step a camera moves when tracking without a given speed. */
	private static final float DEFAULT_TRACKING_SPEED = 6;
	/** Largest shake offset, in canvas pixels. */
	private static final float SHAKE_INTENSITY = 5;

	private float scaling = 1;
	private float zoom = 1;
	private boolean isZooming = false;
	private float zoomFrom, zoomTo;
	private int zoomStep, zoomSteps;
	private boolean isEnabled = true;
	private boolean isLocked = false;
	private boolean isBlocked = false;
	private float lockedX, lockedY;
	private JObj tracked;
	private float trackingSpeed, trackingOffsetX, trackingOffsetY;
	private int shakeSteps = 0;
	private float angleX, angleY;

	/**
	 * A camera on the whole room, centred on it
	 */
	public JCamera(JRoom room) {
		// The camera starts with the size of the room, so the view shows the whole room.
		super(room.getWidth(), room.getHeight(), room, false);
		set("camera");
		// Silent, so objects never report touching the view-sized camera.
		setSilent(true);
		move(room.getWidth() / 2, room.getHeight() / 2);
	}

	@Override
	public JCamera copy() {
		return (JCamera)super.copy();
	}

	/**
	 * Scaling from room pixels to canvas pixels, so that the whole view fits in the canvas
	 */
	public void updateScaling() {
		PGraphics canvas = getRoom().getCanvas();
		// The smaller ratio makes the whole view fit. For example, an 800x600 canvas and a 400x400
		// view give min(2, 1.5) = 1.5, leaving bands left and right.
		scaling = Math.min(canvas.width / getViewWidth(), canvas.height / getViewHeight());
	}

	public float getScaling() {
		return scaling;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom at once, stopping a zoom in progress
	 */
	public void zoom(float value) {
		zoom = value;
		isZooming = false;
	}

	/**
	 * Zooms from the current zoom to value in the given seconds of room time
	 */
	public void zoom(float value, float seconds) {
		zoomFrom = zoom;
		zoomTo = value;
		zoomStep = 0;
		// At 60 steps per second of room time, 0.5 s takes 30 steps. Zero seconds still takes one
		// step, landing on the value at the next step.
		zoomSteps = Math.max(1, Math.round(seconds * 60));
		isZooming = true;
	}

	public boolean isZooming() {
		return isZooming;
	}

	/**
	 * Stops a zoom in progress at its current value
	 */
	public void stopZoom() {
		isZooming = false;
	}

	public float getViewWidth() {
		return getWidth();
	}

	public float getViewHeight() {
		return getHeight();
	}

	/**
	 * @return the width of the room that the view shows at the current zoom
	 */
	public float getFramedWidth() {
		// For example, a 400 px view at zoom 2 frames 200 px of the room.
		return getViewWidth() / getZoom();
	}

	public float getFramedHeight() {
		return getViewHeight() / getZoom();
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void enable() {
		isEnabled = true;
	}

	public void disable() {
		isEnabled = false;
	}

	/**
	 * A locked camera stays on its tracked object without delay, or, when it tracks nothing, at
	 * the position it had when it was locked.
	 */
	public void setLocked(boolean locked) {
		isLocked = locked;
		// The position is recorded on unlock too. Stopping a pending move keeps it from pulling
		// the camera away from the lock.
		lockedX = getX();
		lockedY = getY();
		stopMoveTo();
	}

	public void lock() {
		setLocked(true);
	}

	/**
	 * A blocked camera never shows what lies outside the room; a room smaller than the framed
	 * view is centred.
	 */
	public void setBlocked(boolean blocked) {
		isBlocked = blocked;
	}

	/**
	 * Shakes the view for the given seconds of room time
	 */
	public void shake(float seconds) {
		// At 60 steps per second: 0.5 s shakes for 30 steps; 0 stops a shake.
		shakeSteps = Math.round(seconds * 60);
	}

	public void setAngleX(float angle) {
		angleX = angle;
	}

	public void setAngleY(float angle) {
		angleY = angle;
	}

	public float getAngleX() {
		return angleX;
	}

	public float getAngleY() {
		return angleY;
	}

	/**
	 * Follows obj at the given speed in pixels per step
	 */
	public void track(JObj obj, float speed) {
		track(obj, speed, 0, 0);
	}

	/**
	 * Follows obj keeping the point (offsetX, offsetY) from it at the centre of the view
	 */
	public void track(JObj obj, float offsetX, float offsetY) {
		track(obj, DEFAULT_TRACKING_SPEED, offsetX, offsetY);
	}

	public void track(JObj obj, float speed, float offsetX, float offsetY) {
		tracked = obj;
		trackingSpeed = speed;
		trackingOffsetX = offsetX;
		trackingOffsetY = offsetY;
	}

	public void stopTracking() {
		tracked = null;
		stopMoveTo();
	}

	/**
	 * Zoom, shake and tracking advance one step. The move towards the tracked object is made in
	 * this same step, with the other objects' moves.
	 */
	@Override
	public void stepScript() {
		if (isZooming) {
			zoomStep++;
			// Linear. At the last step the fraction is 1, so the zoom lands exactly on zoomTo.
			zoom = PApplet.lerp(zoomFrom, zoomTo, zoomStep / (float)zoomSteps);
			if (zoomStep >= zoomSteps)
				isZooming = false;
		}
		if (shakeSteps > 0)
			shakeSteps--;
		// A locked camera does not ease towards its object; postStepScript places it instead.
		if (tracked != null && !isLocked)
			moveTo(tracked.getX() + trackingOffsetX, tracked.getY() + trackingOffsetY, trackingSpeed);
	}

	/**
	 * Once every object has moved, a locked camera is put back in place and a blocked one inside
	 * the room; then the room's screen-to-room mapping follows the camera.
	 */
	@Override
	public void postStepScript() {
		if (isLocked) {
			// Snapping after every move keeps the lock from lagging one step behind the tracked
			// object.
			if (tracked != null)
				move(tracked.getX() + trackingOffsetX, tracked.getY() + trackingOffsetY);
			else
				move(lockedX, lockedY);
		}
		if (isBlocked) {
			float halfWidth = getFramedWidth() / 2;
			float halfHeight = getFramedHeight() / 2;
			JRoom room = getRoom();
			// A room narrower than the framed view is centred. Otherwise the centre is constrained
			// so the edges stay inside: a 1000 px room framed at 400 keeps x within 200 to 800.
			float x = room.getWidth() < 2 * halfWidth ? room.getWidth() / 2
				: PApplet.constrain(getX(), halfWidth, room.getWidth() - halfWidth);
			float y = room.getHeight() < 2 * halfHeight ? room.getHeight() / 2
				: PApplet.constrain(getY(), halfHeight, room.getHeight() - halfHeight);
			// Moves only when the constraint changed the position.
			if (x != getX() || y != getY())
				move(x, y);
		}
		// Mapping is prepared from the final position of this step.
		getRoom().preparePointMapping();
	}

	/**
	 * Applies the view of the room's camera to the canvas: the view centre goes to the canvas
	 * centre, and room pixels are scaled by scaling times zoom. A layer without a camera of its
	 * own gets its parent's view.
	 */
	@Override
	void render() {
		JRoom room = getRoom();
		// A camera outside any room draws nothing.
		if (room == null)
			return;
		room.preparePointMapping();
		JCamera camera = room.getCamera();
		PGraphics canvas = room.getCanvas();
		canvas.translate(canvas.width / 2f, canvas.height / 2f);
		// The shake is applied before the scale, so it stays within ±5 canvas pixels whatever the
		// zoom.
		if (camera.shakeSteps > 0 || room.isShaking())
			canvas.translate(getParent().random(-SHAKE_INTENSITY, SHAKE_INTENSITY),
				getParent().random(-SHAKE_INTENSITY, SHAKE_INTENSITY));
		if (canvas.is3D()) {
			canvas.rotateX(camera.getAngleX());
			canvas.rotateY(camera.getAngleY());
		}
		// The order is: canvas centre, scale, then minus the camera position. This puts the camera
		// position at the canvas centre. With scaling 1.5 and zoom 2, a point 10 room px right of
		// it lands 30 canvas px right of the centre.
		canvas.scale(camera.getScaling() * camera.getZoom());
		canvas.translate(-camera.getX(), -camera.getY());
	}
}
