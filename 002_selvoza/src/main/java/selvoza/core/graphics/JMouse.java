/*
 * Tracks the room's mouse pointer as an invisible, non-solid physics circle and drags physics
 * bodies with a mouse joint. updatePosition moves the circle to the room's mouse coordinates,
 * clamped into the room's width and height, and then moves the joint target there. grab attaches
 * the joint to an object's body, creating it on first use and retargeting it afterwards, and adds
 * it to the room's world. release removes the joint and forgets both joint and object, so the next
 * grab builds a new joint.
 */
package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.core.physics.MouseJoint;
import selvoza.core.physics.implementation.MouseJointImpl;

@SelvozaClass
public final class JMouse extends JObj {
    private JObj grabbed;
    private MouseJoint mj;
    private int kind = 1;

    public JMouse(JRoom room) {
        super(2.0f, 2.0f, room);
        set("mouse");
        setShape(JObj.CIRCLE);
        properties(JObj.PHYSICS, JObj.NOT_VISIBLE, JObj.NOT_SOLID,
                JObj.NOT_ROTATABLE, JObj.NOT_MOUSE_INTERACTION);
        // Sleeping is turned off so the body stays active while the pointer rests; the null check
        // covers a body that was never created.
        if (body != null)
            body.setAllowSleeping(false);
    }

    final void updatePosition() {
        // Without a room there are no mouse coordinates to follow.
        if (getRoom() == null)
            return;
        if (range(getRoom().mouseX, 0, getRoom().getWidth())
                && range(getRoom().mouseY, 0, getRoom().getHeight())) {
            move(getRoom().mouseX, getRoom().mouseY);
        } else {
            // Each axis is clamped on its own: with a width of 800, mouseX -5 becomes 0 and mouseX
            // 820 becomes 800, while an in-range Y is kept unchanged.
            float finalX = getRoom().mouseX, finalY = getRoom().mouseY;
            if (getRoom().mouseX < 0)
                finalX = 0;
            if (getRoom().mouseX > getRoom().getWidth())
                finalX = room.getWidth();
            if (getRoom().mouseY < 0)
                finalY = 0;
            if (getRoom().mouseY > getRoom().getHeight())
                finalY = room.getHeight();
            move(finalX, finalY);
        }
        if (mj != null) {
            // The joint pulls the grabbed body toward the clamped position, not the raw pointer
            // position.
            mj.setTarget(getX(), getY());
            // If the mouse goes out of the canvas and releases, it could not
            // detect when the mouse gets pressed again while it is out of the
            // canvas
            // We are releasing the mj in that case
            if (getParent().mousePressed && (!range(getX(), 0, getRoom().getWidth())
                    || !range(getY(), 0, getRoom().getHeight()))) {
                release();
            }
        }
    }

    public final void grab(JObj obj) {
        grabbed = obj;
        // The object is stored in grabbed even when no joint is made for the default object or a
        // static body.
        if (grabbed == Selvoza.defaultObj || grabbed.isStatic())
            return;
        if (mj == null) {
            mj = new MouseJointImpl();
            mj.create(grabbed.body, getX(), getY());
        } else {
            // When the joint is reused, the previous body is detached before the joint is pointed
            // at the new one.
            mj.releaseGrabbedBody();
            mj.setGrabbedBodyAndTarget(grabbed.body, getX(), getY());
        }
        mj.addToWorld(getRoom().world);
    }

    public final void grab() {
        // The object under the pointer goes through grab(JObj), which decides whether a joint is
        // made.
        grabbed = getRoom().getUnderMouse();
        grab(grabbed);
    }

    public final void release() {
        if (mj == null)
            return;
        mj.removeFromWorld();
        // Dropping the joint reference makes the next grab build a fresh joint through create().
        mj = null;
        grabbed = null;
    }

    public final JObj getGrabbed() {
        return grabbed;
    }

    // DEBUG
    @Override
    void renderDebug() {
        if (getParent().mousePressed) {
            // The cross is red while the button is pressed and green otherwise.
            getCanvas().stroke(0xFFC80000);
        } else {
            getCanvas().stroke(0xFF00C800);
        }
        getCanvas().strokeWeight(3);
        drawCross(15);
    }
}
