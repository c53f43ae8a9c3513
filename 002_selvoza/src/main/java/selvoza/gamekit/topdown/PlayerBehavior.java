package selvoza.gamekit.topdown;

import selvoza.core.behavior.JObjBehavior;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;

/**
 * The default player movement behavior {@link JObjBehavior} for Top Down games.
 * 
 * The default movement behavior use a X and Y axis input.
 * 
 * the player must override the method {@link #cameraTracked()}
 * to customize the player camera.
 */
public class PlayerBehavior extends JObjBehavior {
	final static float EPSILON = 0.3f;
	public Input movementXInput = Inputs.X_AXIS;
	public Input movementYInput = Inputs.Y_AXIS;
	
	private static float SPEED  = 4f;
	
	private float movementSpeed = SPEED;
	
	/**
	 * Construct the player behavior with configuration variables setted with default values.
	 * That value is SPEED. 
	 * */
	public PlayerBehavior() {
		this(SPEED);
	}
	
	/**
	 * Construct the player behavior.
	 * @param speed the speed configuration of the behavior.
	 * */
	public PlayerBehavior(float speed) {
		setMovementSpeed(speed);
	}
	
	/**
	 * Set the speed of the movement controller.
	 * @param value the new speed value.
	 * @return this controller component
	 * */
	final public PlayerBehavior setMovementSpeed(float value) {
		movementSpeed = value;
		return this;
	}
	
	/**
	 * Get the speed of the controller movement.
	 * @return the current speed value.
	 * 
	 * */
	final public float getMovementSpeed() {
		return movementSpeed;
	}
	
	/**
	 * Callback called when the player perform a movement.
	 * */
	public void onMovement(float speedX, float speedY) {}
	
	@Override
	public void setup() {
		super.setup();
		setControls();
		getObj().properties(SOLID, NOT_STATIC, PHYSICS, NOT_ROTATABLE);
		getObj().setFriction(0);
		getObj().setSurfaceFriction(0);
		getObj().setShape(CIRCLE);
		cameraTracked();
		getObj().getCamera().lock();	
	}
	
	/**
	 * Default camera tracked.
	 * */
	public void cameraTracked() {
		getObj().getCamera().track(getObj(), 0, 0);
	}
	
	
	@Override
	public void stepScript() {
		super.stepScript();
	}
	
	private float getFinalSpeed(float value) {
		float finalSpeed = getMovementSpeed();
		// Applies a 0.4 dead zone; the result is exactly +speed, -speed or 0, with no analog
		// scaling.
		if (value > 0.4f) {
			finalSpeed *= 1f;
		} 
		else if (value < -0.4f) {
			finalSpeed *= -1f;
		}
		else {
			finalSpeed = 0;
		}
		
		return finalSpeed;
	}
	
	/**
	 * Define the current movement controllers.
	 * */
	private void setControls() {
		// Each axis loop keeps the other axis's current speed, so the two inputs combine into
		// diagonal motion.
		getObj().addControlLoop(movementXInput, value -> {
			float finalSpeed = getFinalSpeed(value);
			setSpeed(finalSpeed, getObj().getSpeedY());
		});
		
		getObj().addControlLoop(movementYInput, value -> {
			float finalSpeed = getFinalSpeed(value);
			setSpeed(getObj().getSpeedX(), finalSpeed);
		});
	}
	
	/**
	 * Perform in 2D the movement.
	 * @param speedX the horizontal speed.
	 * @param speedY the vertical speed.
	 * */
	public void setSpeed(float speedX, float speedY) {
		if (getObj().isStatic()) return;
		if (!isMovementEnabled()) {
			speedX = 0;
			speedY = 0;
		}
		
		// A blocked direction leaves velocity unchanged and fires no onMovement, including when a
		// zero speed is requested.
		if (!getObj().isTouchingOnDirection(speedX, speedY)) {
			getObj().setSpeed(speedX, speedY);
			// Facing is updated only for non-zero motion, so the last heading is kept when the
			// player stops.
			if (speedX != 0 || speedY != 0) {
				getObj().setAngle(getObj().getX() + speedX, getObj().getY() + speedY);
			}
			onMovement(speedX, speedY);	
		}
	}
	private boolean movementEnabled = true;
	
	/**
	 * Enable or disable the player movement.
	 * @param value {@code true} for enable the player movement and non {@code true} for disable.
	 * */
	public void setMovementEnabled (boolean value) {
		movementEnabled = value;
	}
	
	/**
	 * Check if the player movement is enabled or not.
	 * @return {@code true} if the player movement is enabled, or {@code false} if the player movement is disabled. 
	 * */
	public boolean isMovementEnabled () {
		return movementEnabled;
	}	
}
