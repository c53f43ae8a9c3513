package selvoza.gamekit.platformer;

import selvoza.core.behavior.JObjBehavior;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;
import selvoza.core.support.JVector;
import selvoza.gamepad.StickInputs;
import selvoza.gamepad.XBoxInputs;

import processing.core.PVector;

/**
 * The default player movement behavior {@link JObjBehavior} for Platformers.
 * 
 * The default controller movement use a X axis input; W, Up and Space keys, Y, A and Up from the XBox gamepad
 * and button 0 from the stick are the default jump inputs.
 * 
 * the player must override the method {@link #cameraTracked()}
 * to customize the player camera.
 */
public class PlayerBehavior extends JObjBehavior {
    final static float EPSILON = 0.3f;
    private boolean jumpEnabled = true;
    public Input movementInput = Inputs.X_AXIS;
    public Input jumpInput = Input.or(Inputs.KEY_W, Inputs.KEY_UP, Inputs.KEY_SPACE, XBoxInputs.Y, XBoxInputs.A, XBoxInputs.UP, StickInputs.BUTTON_0);
    private boolean directionChangedOnAir = false;
    private static float SPEED = 4f;
    private static float JUMP_FORCE = 10f;
    /**
     * Very high surface friction pins an idle grounded player in place, for example on slopes.
     */
    private static float STUCKED_FRICTION = 100000f;
    private float movementSpeed = SPEED;
    private float jumpForce = JUMP_FORCE;
    private boolean movedByPlayer = false;
    private boolean stucked = false;
    /**
     * Starts true, so the player is not stuck before the first landing.
     */
    private boolean jumping = true;
    /**
     * -1 marks "no friction saved yet", so stuck(false) leaves friction unchanged until a stuck
     * phase has begun.
     */
    private float originalFriction = -1;

    /**
     * Construct the player behavior with configuration variables setted with default values.
     * Those values are SPEED and JUMP_FORCE.
     * */
    public PlayerBehavior() {
        this(SPEED, JUMP_FORCE);
    }

    /**
     * Construct the player behavior.
     * @param speed the speed configuration of the controller.
     * @param jumpForce the jump force configuration of the controller.
     * */
    public PlayerBehavior(float speed, float jumpForce) {
        setMovementSpeed(speed);
        setJumpForce(jumpForce);
    }

    /**
     * Set the speed of the controller movement.
     * @param value the new speed value.
     * @return this controller component
     * */
    public final PlayerBehavior setMovementSpeed(float value) {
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
     * Set the jump force of the controller.
     * @param value the new jump force value.
     * @return this controller component
     * */
    final public PlayerBehavior setJumpForce(float value) {
        jumpForce = value;
        return this;
    }

    /**
     * Get the jump force of the controller.
     * @return the jump force value.
     *
     * */
    final public float getJumpForce() {
        return jumpForce;
    }

    /**
     * Callback called when the player perform a jump.
     * */
    public void onJump() {
    }

    /**
     * Callback called when the player perform a movement.
     * @param speed the player speed on the ground.
     * */
    public void onMovement(float speed) {
    }

    /**
     * Callback called when the player landed a jump.
     * */
    public void onLanding() {
    }

    @Override
    public void setup() {
        super.setup();
        setControls();
        getObj().properties(SOLID, NOT_STATIC, PHYSICS, NOT_ROTATABLE);
        getObj().setFriction(0);
        getObj().setSurfaceFriction(0);
        getObj().setShape(CIRCLE);
        // Called before lock so that overridden tracking is in place when the camera is locked.
        cameraTracked();
        getObj().getCamera().lock();
    }

    /**
     * Default camera tracked.
     * */
    public void cameraTracked() {
        getObj().getCamera().track(getObj(), 0, -getObj().getHeight());
    }

    @Override
    public void stepScript() {
        super.stepScript();
        // Stuck only while grounded, not jumping and given no input this step; the friction is
        // saved once, at the start of each stuck phase.
        if (!movedByPlayer && getObj().isGrounded() && !jumping) {
            if (!stucked) {
                stucked = true;
                originalFriction = getObj().getSurfaceFriction();
            }

        } else {
            stucked = false;
        }

        stuck(stucked);

        // Only the first grounded step after being airborne counts as a landing; this resets
        // jumping so sticking can resume.
        if (getObj().isGrounded() && !getObj().wasGrounded()) {
            jumping = false;
            onLanding();
        }
    }

    private void stuck(boolean stucked) {
        if (stucked) {
            getObj().setSurfaceFriction(STUCKED_FRICTION);
            getObj().setSpeed(0, 0);
        } else {
            if (originalFriction != -1) {
                getObj().setSurfaceFriction(originalFriction);
            }
        }
    }

    private void setControls() {
        getObj().addControlLoop(movementInput, value -> {
            float finalSpeed = getMovementSpeed();
            // A 0.4 dead zone ignores small axis drift; inside it the player counts as not moving,
            // which allows sticking.
            if (value > 0.4) {
                moveOnX(finalSpeed);
            } else if (value < -0.4) {
                moveOnX(-finalSpeed);
            } else {
                movedByPlayer = false;
            }
        });

        getObj().addControl(jumpInput, this::jump);
    }

    private JVector speedDirection = new JVector();

    /**
     * Perform the horizontal movement, this method take in account the ground and obstacle collision, avoid sticky surface.
     * This method is used by the movement control loop, and normally is not called by external code.
     * */
    public void moveOnX(float speed) {
        if (getObj().isStatic()) return;

        if (!isMovementEnabled()) {
            speed = 0;
        }

        if (getObj().isGrounded()) {
            directionChangedOnAir = false;
        } else if (!directionChangedOnAir) {
            // Reversing direction in the air reduces horizontal speed to a quarter until the
            // player touches ground again.
            directionChangedOnAir = !getObj().isGrounded() && Math.signum(getObj().getSpeedX()) != 0f && Math.signum(speed) == -Math.signum(getObj().getSpeedX());
        }

        float speedScale = directionChangedOnAir ? 0.25f : 1f;

        final float finalSpeedX = speed * speedScale;

        final PVector groundNormal = getObj().getGroundNormal();
        // Movement runs along the ground tangent, the normal turned by -HALF_PI, so the obstacle
        // check follows slopes.
        speedDirection.set(groundNormal.x, groundNormal.y);
        speedDirection.rotate(-HALF_PI);
        speedDirection.mult(finalSpeedX);
        // If blocked in that direction, speed is left unchanged and movedByPlayer is not set,
        // which avoids sticking to walls.
        if (!getObj().isTouchingOnDirection(speedDirection.x, speedDirection.y)) {
            getObj().setSpeedX(finalSpeedX);
            movedByPlayer = true;
            getObj().setFlippedHorizontally(finalSpeedX < 0);
            onMovement(speed);
        }
    }

    /**
     * Perform the player jump.
     * */
    public void jump() {
        if (isJumpEnabled() && getObj().isGrounded()) {
            // Friction is restored and velocity cleared first, so the jump force is not damped by
            // the stuck state.
            stuck(false);
            getObj().setSpeed(0, 0);
            jumping = true;
            getObj().setForce(0, -getJumpForce());
            onJump();
        }
    }

    private boolean movementEnabled = true;

    /**
     * Enable or disable the player movement.
     * @param value {@code true} for enable the player movement and non {@code true} for disable.
     * */
    public void setMovementEnabled(boolean value) {
        movementEnabled = value;
    }

    /**
     * Check if the player movement is enabled or not.
     * @return {@code true} if the player movement is enabled, or {@code false} if the player movement is disabled.
     * */
    public boolean isMovementEnabled() {
        return movementEnabled;
    }

    /**
     * Enable or disable the player jump.
     * @param value {@code true} for enable the player jump and non {@code true} for disable.
     * */
    public void setJumpEnabled(boolean value) {
        jumpEnabled = value;
    }

    /**
     * Check if the player jump is enabled or not.
     * @return {@code true} if the player jump is enabled, or {@code false} if the player jump is disabled.
     * */
    public boolean isJumpEnabled() {
        return jumpEnabled;
    }
}
