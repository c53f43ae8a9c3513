/*
 * Wraps a revolute joint between two bodies at a given point and mirrors its limit, motor and
 * angle settings in fields, so the getters return the last values set. Each setter writes both the
 * field and the joint. The id is held in a JVar and read back as a string.
 */
package selvoza.core.graphics;

import selvoza.annotation.SelvozaInternalMember;
import selvoza.core.physics.Body;
import selvoza.core.physics.RevoluteJoint;
import selvoza.core.physics.implementation.RevoluteJointImpl;
import selvoza.core.variable.JVar;

@SelvozaInternalMember
final class JPivot {
    /***************** Physics ***************** */
    RevoluteJoint rj = new RevoluteJointImpl();

    /***************** Properties ***************** */
    private JVar id;
    Body body2;
    private boolean isLimited;
    private float motorForce;
    private float maxAngle;
    private float minAngle;

    public JPivot(Object pivotId, Body body1, Body body2, float x, float y) {
        rj.create(body1, body2, x, y);
        this.body2 = body2;
        id = new JVar(pivotId);
        // The two bodies joined by this pivot do not collide with each other.
        rj.setCollideConnected(false);
    }

    /* ID */
    public void setId(Object id) {
        this.id.set(id);
    }

    public String getId() {
        return id.getString();
    }

    public JVar getIdVar() {
        return id;
    }

    /* Limited */
    public boolean isLimited() {
        return isLimited;
    }

    public void setLimited(boolean isLimited) {
        rj.setEnableLimit(isLimited);
        this.isLimited = isLimited;
    }

    /* Motor force */
    public float getMotorForce() {
        return motorForce;
    }

    public void setMotorForce(float motorForce) {
        this.motorForce = motorForce;
        // A force of zero turns the motor off; any other value turns it on, negative values
        // included.
        if (motorForce != 0)
            rj.setEnableMotor(true);
        else
            rj.setEnableMotor(false);
        // Speed is the force scaled by 255, so a force of 0.5 gives a speed of 127.5.
        rj.setMotorSpeed(motorForce * 255);
    }

    /* Max angle */
    public float getMaxAngle() {
        return maxAngle;
    }

    /**
     * Angle limits only take effect once setLimited(true) enables them on the joint.
     */
    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
        rj.setUpperAngle(maxAngle);
    }

    /* Min angle */
    public float getMinAngle() {
        return minAngle;
    }

    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
        rj.setLowerAngle(minAngle);
    }

    RevoluteJoint getNative() {
        return rj;
    }
}
