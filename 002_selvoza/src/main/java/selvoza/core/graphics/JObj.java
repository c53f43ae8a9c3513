package selvoza.core.graphics;

import selvoza.annotation.SelvozaClass;
import selvoza.annotation.SelvozaInternalMember;
import selvoza.annotation.SelvozaMethod;
import selvoza.compiler.JCaller;
import selvoza.core.async.Task;
import selvoza.core.async.TaskQueue;
import selvoza.core.behavior.BehaviorCompatibleEntity;
import selvoza.core.behavior.JObjLifeCycle;
import selvoza.core.behavior.LifeCycleHandler;
import selvoza.core.graphics.ai.JPath;
import selvoza.core.graphics.geometry.AABBBounds;
import selvoza.core.graphics.geometry.Bounds;
import selvoza.core.graphics.geometry.CircleBounds;
import selvoza.core.input.ControlHandler;
import selvoza.core.input.Input;
import selvoza.core.input.Inputs;
import selvoza.core.physics.Blob;
import selvoza.core.physics.Body;
import selvoza.core.physics.Box;
import selvoza.core.physics.Circle;
import selvoza.core.physics.Contact;
import selvoza.core.physics.Polygon;
import selvoza.core.support.JVector;
import selvoza.core.time.JTimer;
import selvoza.core.variable.JVar;
import selvoza.core.variable.OnChangeListener;
import selvoza.tile.JTileMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * @advanced
 * @webref Obj
 */
@SelvozaClass
public class JObj extends JSprite implements Cloneable, JObjLifeCycle, Inputs, BehaviorCompatibleEntity<JObj, JObjLifeCycle> {
  private static final float FRAMERATE_REFERENCE = 60;

  public static final float MIN_WIDTH = 2.0f;
  public static final float MIN_HEIGHT = 2.0f;
  private static final float ANGLE_EPSILON = PConstants.PI / 16.0f;
  JVector smoothedPosition = new JVector();
  float smoothedAngle = 0;
  private float density;
  private float friction;
  private float surfaceFriction;
  boolean updatedTransforms = false;
  private float angularSpeed;
  boolean castShadow = true;
  private float radius;
  private float bounce;
  private float targetX;
  private float targetY;
  private float moveToStartDist;
  private float moveConst;
  private float followConst;
  private float targetAngle;
  private float rotateConst;
  private JVector jvector;
  private PVector pvector;
  private JShapeType shapeType;
  private JVector gravity;
  JVector position;
  private float angularFriction;
  private boolean isPressed;
  private float spriteWidth = -1, spriteHeight = -1;
  private Bounds bounds = new AABBBounds(MIN_WIDTH, MIN_HEIGHT);
  /**
   * Sprite size -1 means unset: getSpriteWidth/Height then fit the first frame inside the object,
   * keeping its aspect ratio.
   */
  private AABBBounds spriteBounds = new AABBBounds(MIN_WIDTH, MIN_HEIGHT);
  private JVector speed;
  private boolean isVisible, isStatic, isActive, isGrabbable, isGhost,
      isSolid, isRotatable, isMoving, isFollowing, isSilent, isRotating;
  private float angle;
  private JPath path, oPath;
  private float pathSpeed;
  private boolean onPath;
  @Deprecated private JVar health;
  @Deprecated String name;
  JRoom room;
  public Body body;
  private boolean isCorpse;

  /**
   * @nosuper
   */
  public JObj(float width, float height, JRoom room, boolean usePhysics) {
    // Width and height below MIN_WIDTH/MIN_HEIGHT are raised to them here, so a body or bounds is
    // never built with zero size.
    initObj(Math.max(MIN_WIDTH, width), Math.max(MIN_HEIGHT, height), room, usePhysics);
  }

  /**
   * @nosuper
   * @jarsickparam 2 20
   */
  public JObj() {
    this(MIN_WIDTH, MIN_HEIGHT);
  }

  /**
   * @nosuper
   */
  public JObj(JRoom room) {
    this(MIN_WIDTH, MIN_HEIGHT, room);
  }

  /**
   * @nosuper
   */
  public JObj(float width, float height, JRoom room) {
    this(width, height, room, false);
  }

  /**
   * @nosuper
   */
  public JObj(boolean usePhysics) {
    this(Selvoza.getTestRoom(), usePhysics);
  }

  /**
   * @param room The room where the object will stay, a room is like an independent screen
   * @nosuper
   */
  public JObj(JRoom room, boolean usePhysics) {
    this(MIN_WIDTH, MIN_HEIGHT, room, usePhysics);
  }

  /**
   * @nosuper
   * @jarsickparam 2 300
   */
  public JObj(float dim, JRoom room) {
    this(dim, dim, room);
  }

  /**
   * @param width Rectangle width
   * @param height Rectangle height
   * @nosuper
   */
  public JObj(float width, float height) {
    this(width, height, Selvoza.getTestRoom());
  }

  /**
   * @nosuper
   */
  public JObj(float x, float y, float width, float height, JRoom room) {
    // The size is set before the move, so the bounds and the body already have their final shape
    // when they are placed.
    this(width, height, room);
    move(x, y);
  }

  /**
   * @nosuper
   */
  public JObj(float x, float y, float width, float height) {
    this(x, y, width, height, Selvoza.getTestRoom());
  }

  /**
   * @param dim Square size
   * @nosuper
   */
  public JObj(float dim) {
    this(dim, dim);
  }

  /**
   * @param roomId The id of the room where you want to put the Obj (for example "testRoom")
   * @nosuper
   */
  public JObj(float dimx, float dimy, String roomId) {
    this(dimx, dimy, Selvoza.getRoom(roomId));
  }

  @Deprecated
  private JTimer lifeTimer = new JTimer();

  /**
   * Keeps the room search map keyed by the current name: the old key is removed and the new value
   * becomes the key. It does nothing while the object is in no room.
   */
  private void onVarChanged(Object oldValue, Object newValue) {
    if (getRoom() == null)
      return;
    // getString() still returns the old name at this point, because the listener runs before the
    // new value is stored.
    getRoom().searchMap.remove(getString());
    getRoom().searchMap.put(newValue.toString(), this);
  }

  /**
   * Set the change listener; the room search map is kept in sync with the new name as well.
   */
  @Override
  public void setOnChangeListener(OnChangeListener onChange) {
    // The user listener runs first, and the room search map is re-keyed after it, so both see the
    // same old and new values.
    super.setOnChangeListener((oldValue, newValue) -> {
      onChange.onChange(oldValue, newValue);
      onVarChanged(oldValue, newValue);
    });
  }

  private boolean loadingCalled = false;
  private TaskQueue<Task> taskQueue = new TaskQueue<>();
  private JShape shape;
  private PShape savedShape;

  /**
   * Get the integer value of the instance number at the end of the JObj's name (after an
   * underscore). If the name does not end with an underscore followed by digits the method
   * returns -1. <br>
   * <br>
   * <ul>
   * <li>
   *
   *     <pre>
   * JObj testObj = new JObj();
   * testObj.set("test");
   * println(testObj.getInstanceCounter()); //println -1.
   * println(testObj.get()); //println "test"
   *     </pre>
   * </li>
   *
   * <li>
   *
   *     <pre>
   * JObj testObj = new JObj();
   * testObj.set("selvozaObj_6");
   * println(testObj.getInstanceCounter()); //println 6.
   * println(testObj.get()); //println "selvozaObj_6"
   *     </pre>
   * </li>
   *
   * </ul>
   *
   * @return Instance number
   */
  public final int getInstanceCounter() {
    // For "selvozaObj_6" the match is "_6", and substring(1) leaves "6", so the result is 6.
    String id = getInstanceCounterPatternMatching();
    if (id == null)
      return -1;
    // The pattern allows only digits after the underscore, so parseInt throws only when the number
    // does not fit in an int.
    return Integer.parseInt(id.substring(1));
  }

  /**
   * The general name is your name without instance number if present. The name and instance number
   * are separed by underscore. If your name don't contain the underscore the method return the
   * getString() value.
   */
  public final String getGeneralName() {
    String ic = getInstanceCounterPatternMatching();
    if (ic == null)
      return getString();
    // For "enemy_12" this gives "enemy". replace removes every occurrence of the suffix, not only
    // the last one.
    return getString().replace(ic, "");
  }

  private final String getInstanceCounterPatternMatching() {
    // The expression is anchored with $, so only an underscore followed by digits at the very end
    // counts. "a_1b" does not match.
    String[] id = PApplet.match(get().toString(), "[_][0-9]+$");
    if (id == null || id.length < 1)
      return null;
    return id[0];
  }

  /** Removes the object from the current room */
  public final void remove() {
    // A corpse is never taken out of its room again; kill() parks it in the test room on purpose.
    if (isCorpse() || getRoom() == null)
      return;
    getRoom().remove(this);
  }

  /** Removes the object from specified room */
  public final void removeFrom(JRoom jroom) {
    // remove() clears only the current room. The explicit jroom.remove also covers a room that is
    // not the current one, and the room field is then cleared by hand.
    remove();
    jroom.remove(this);
    this.room = null;
  }

  /** Add the Obj to a room */
  public final JObj addTo(JRoom room) {
    if (room == null)
      Selvoza.exception("room nulla passata come parametro");
    room.add(this);
    return this;
  }

  /** Add the Obj to a room at specified index */
  public final void addTo(JRoom room, int indexInRoom) {
    if (room == null)
      Selvoza.exception("room nulla passata come parametro");
    room.add(this, indexInRoom);
  }

  /** Add the Obj to a JRoom by its ID */
  @Deprecated
  public final void addTo(String roomID) {
    addTo(Selvoza.getRoom(roomID));
  }

  @Override
  public final JRoom getRoom() {
    return room;
  }

  public final <T extends JRoom> T getRoom(Class<T> roomClass) {
    // A null class gives null, and JRoom.class skips the cast entirely.
    if (roomClass == null) {
      return null;
    } else if (roomClass == JRoom.class) {
      return (T) room;
    } else {
      try {
        // A failed cast is printed and turned into null, so callers must handle null instead of
        // catching ClassCastException.
        return roomClass.cast(room);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  public final float getRoomWidth() {
    return getRoom().getWidth();
  }

  public final float getRoomHeight() {
    return getRoom().getHeight();
  }

  public final boolean isRoom(String roomName) {
    return getRoom() != null && getRoom().is(roomName);
  }

  /**
   * Check if the name of the object is <b> objName </b> or <b> if the general name is objName
   * </b>.
   */
  public final boolean is(String objName) {
    // An exact name match or a general name match is enough, so is("enemy") is true for both
    // "enemy" and "enemy_3".
    return getString().equals(objName) || getGeneralName().equals(objName);
  }

  /**
   * Imposta il tipo di poligono tra Ellisse e Rettangolo, deve essere una delle costanti
   * PConstants.ELLIPSE o PConstants.RECTANGLE (per default e' RECTANGLE ).
   *
   * @jarsickparam JShapeType.POLYGON
   */
  public final JObj setShapeType(int type) {
    return setShape(type);
  }

  /**
   * Set the physics shape of the JObj, accept only PConstants.RECTANGLE or PConstants.ELLIPSE.
   *
   * @webref implemented
   */
  public final JObj setShape(int type) {
    // Any int other than PConstants.ELLIPSE falls back to a rectangle, so unknown values never
    // fail.
    if (type == PConstants.ELLIPSE) {
      return setShape(JShapeType.ELLIPSE);
    }
    return setShape(JShapeType.RECTANGLE);
  }

  /**
   * Set the physics shape of the JObj, POLYGON is not accepted.
   *
   * @notWebref implemented
   */
  public final JObj setShape(JShapeType type) {
    // The exception is raised, but the code goes on to setShape(POLYGON, null, true) unless
    // Selvoza.exception throws.
    if (type == JShapeType.POLYGON) {
      Selvoza.exception("Cannot set shape 'POLYGON', try to use setShape(myPShape);");
    }
    return setShape(type, null, true);
  }

  /** Set the physics shape of the JObj using a PShape */
  public final JObj setShape(PShape shape) {
    // A null PShape leaves the current shape as it is.
    if (shape != null) {
      JShape internalShape = createInternalShape(shape);
      return setShape(JShapeType.POLYGON, internalShape, true);
    }
    return this;
  }

  /** Set the physics shape of the JObj using the shape propriety of an existing JObj */
  public final JObj setShapeFromObj(JObj otherObj) {
    // The other object's JShape is copied, so scaling one object's polygon leaves the other's as
    // it is.
    return setShape(otherObj.shapeType, copyShape(otherObj.shape), true);
  }

  /** A new JShape with the same vertices and size, or null for none. */
  private static JShape copyShape(JShape shape) {
    if (shape == null)
      return null;
    JShape copy = new JShape();
    for (int i = 0; i < shape.getVertexCount(); i++)
      copy.vertex(shape.getVertexX(i), shape.getVertexY(i));
    copy.updateSize();
    return copy;
  }

  private final JObj setShape(JShape shape) {
    return setShape(JShapeType.POLYGON, shape, true);
  }

  private final void recreateShape() {
    // Rebuilds the shape and body with the current type and vertices, for example after a blob
    // switch.
    setShape(getShapeType(), shape, true);
  }

  /**
   * The central shape change. The transform is saved first and the mass read first, because
   * replacing the body and bounds would lose position, speed and mass. They are put back at the
   * end.
   */
  private final JObj setShape(JShapeType type, JShape shape, boolean useShapeSize) {
    stateBackup();
    // The mass is read before the shape changes the area; setMass at the end turns it back into a
    // density for the new area.
    float mass = getMass();
    shapeType = type;
    if (shape != null) {
      this.shape = shape;
      // When the flag is set the object takes the shape's own size. Otherwise the current size is
      // kept and only the outline changes.
      if (useShapeSize)
        setSize(this.shape.getWidth(), this.shape.getHeight());
      else
        setSize(getWidth(), getHeight());
    } else {
      this.shape = null;
    }

    // Bounds are rebuilt before the internal shape, because updateInternalShape reads the new
    // size.
    changeBounds(type, this.shape);
    updateInternalShape();
    // When physics is off no body is rebuilt. createPhysics calls this again when physics is
    // turned on.
    if (isPhysicsUsed()) {
      changeBodyShape(type, this.shape);
    }
    applyStateBackup();
    setMass(mass);
    return this;
  }

  /**
   * Turns a PShape into a JShape centred on its own bounding box, and moves the object by the same
   * offset so the outline stays in place on screen.
   */
  private JShape createInternalShape(PShape shape) {
    JShape newShape = new JShape();
    // Infinity start values make the first vertex set min and max. With no vertices the centre
    // becomes NaN.
    float minX = Float.POSITIVE_INFINITY;
    float minY = Float.POSITIVE_INFINITY;
    float maxX = Float.NEGATIVE_INFINITY;
    float maxY = Float.NEGATIVE_INFINITY;
    int vertexCount = shape.getVertexCount();
    for (int i = 0; i < vertexCount; i++) {
      float vx = shape.getVertexX(i);
      float vy = shape.getVertexY(i);
      minX = Math.min(vx, minX);
      minY = Math.min(vy, minY);
      maxX = Math.max(vx, maxX);
      maxY = Math.max(vy, maxY);
      newShape.vertex(vx, vy);
    }
    // Example: x from 10 to 50 gives a centre gap of 30, so the vertices end up from -20 to 20 and
    // the object moves by +30.
    float centerGapX = (minX + maxX) / 2.0f;
    float centerGapY = (minY + maxY) / 2.0f;
    newShape.translate(-centerGapX, -centerGapY);
    relativeMove(centerGapX, centerGapY);
    newShape.updateSize();
    return newShape;
  }

  private final void changeBodyShape(JShapeType type, JShape shape) {
    // The old body is taken out of the world before the new one is made, so two bodies never exist
    // for one object.
    removeBody();
    resetBlobShape();
    // A blob always gets a soft body built from the current vertices, whatever the shape type.
    if (!isBlob()) {
      switch (type) {
      case CIRCLE:
        // The circle uses the smaller side as its diameter, and createCircleBody then forces width
        // and height to that diameter.
        body = createCircleBody(Math.min(getWidth(), getHeight()));
        break;
      case ELLIPSE:
        body = createEllipseBody(getWidth(), getHeight());
        break;
      case POLYGON:
        body = createPolygonBody(shape);
        break;
      default:
        body = createBoxBody(getWidth(), getHeight());
      }
    } else {
      body = createBlobFromThis();
    }
    // A null body (a polygon with fewer than 3 vertices, or a blob without a shape) is never added
    // to the world.
    if (room != null && body != null)
      addBody();
  }

  private Circle createCircleBody(float diameter) {
    Circle circle = Physics.createCircle();
    circle.create(diameter, this);
    oHeight = diameter;
    oWidth = diameter;
    height = diameter;
    width = diameter;
    return circle;
  }

  private Polygon createEllipseBody(float width, float height) {
    // The width and height arguments are not used; the ellipse body is built from the polygon
    // vertices of the current internal shape.
    return createPolygonBody(shape);
  }

  private Box createBoxBody(float width, float height) {
    Box box = Physics.createBox();
    box.create(width, height, this);
    return box;
  }

  private Polygon createPolygonBody(JShape shape) {
    // Fewer than 3 vertices cannot form a polygon, so no body is made and the object then has no
    // body.
    if (shape == null || shape.getVertexCount() < 3)
      return null;
    Polygon poly = Physics.createPolygon();
    poly.create(this);
    for (int i = 0; i < shape.getVertexCount(); i++) {
      poly.vertex(shape.getVertexX(i), shape.getVertexY(i));
    }
    return poly;
  }

  private final void changeBounds(JShapeType type, JShape shape) {
    if (type == JShapeType.CIRCLE) {
      // The circle bounds take the larger side, while the circle body takes the smaller one, so
      // the bounds enclose the body.
      float diameter = Math.max(getWidth(), getHeight());
      radius = diameter / 2.0f;
      bounds = new CircleBounds(radius);
    } else {
      bounds = new AABBBounds(getWidth(), getHeight());
      // For other types the radius is half the diagonal: 30 by 40 gives 50 / 2 = 25.
      radius = jvector.set(getWidth(), getHeight()).mag() / 2.0f;
    }
  }

  public final JShapeType getShapeType() {
    return shapeType;
  }

  /* get the shape of JObj */
  @Deprecated
  public final PShape getShape() {
    return savedShape;
  }

  /**
   * -1 means there is no internal shape, not an empty shape.
   */
  public final int getVertexCount() {
    if (shape != null)
      return shape.getVertexCount();
    return -1;
  }

  /* get the x position of an indexed vertex */
  public final float getVertexX(int index) {
    if (shape != null)
      return shape.getVertexX(index);
    return -1;
  }

  /* get the y position of an indexed vertex */
  public final float getVertexY(int index) {
    if (shape != null)
      return shape.getVertexY(index);
    return -1;
  }

  /**
   * Rebuilds the drawn outline at the sprite size. A polygon is scaled in place, and the other
   * types are rebuilt.
   */
  private void updateInternalShape() {
    JShape shape = null;
    float width = getSpriteWidth();
    float height = getSpriteHeight();
    switch (getShapeType()) {
    case CIRCLE:
      float diameter = Math.max(width, height);
      // A circle is drawn as an ellipse with equal sides, using the larger side.
      shape = new JShape(JShapeType.ELLIPSE, diameter, diameter);
      break;
    case ELLIPSE:
      shape = new JShape(JShapeType.ELLIPSE, width, height);
      break;
    case POLYGON:
      // Polygons keep their vertices and are only rescaled, so the shape must not be null here.
      shape = this.shape;
      float scaleWidth = (width / shape.getWidth());
      float scaleHeight = (height / shape.getHeight());
      // A scale of exactly 1 skips the scale call, so repeated calls with the same size do not
      // build up rounding errors.
      if (scaleWidth == 1 && scaleHeight == 1)
        break;
      scaleShape(scaleWidth, scaleHeight);
      break;
    default:
      shape = new JShape(JShapeType.RECTANGLE, width, height, getCornerRadius());
    }
    this.shape = shape;
  }

  private void scaleShape(float scaleX, float scaleY) {
    if (shape == null)
      return;
    shape.scale(scaleX, scaleY);
  }

  private float blobDamping = 0, blobFrequency = 0;
  private boolean isBlob = false;
  private JShape blobShape = null;

  /**
   * Creat a new blob shape ideal for creaturing soft body effect
   */
  public final JObj asBlob(float dampingRatio, float frequency) {
    // The parameters are kept even when the object is already a blob, so a later rebuild uses
    // them.
    blobDamping = dampingRatio;
    blobFrequency = frequency;
    // An existing blob only gets new spring settings; the body is not rebuilt.
    if (isBlob()) {
      Blob blob = (Blob) body;
      blob.setBlobParams(dampingRatio, frequency);
      return this;
    }
    isBlob = true;
    recreateShape();
    return this;
  }

  public final JObj asBlob() {
    // Default spring damping 1000 and frequency 100000.
    return asBlob(1000, 100000);
  }

  public final JObj resetBlob() {
    blobDamping = 0;
    blobFrequency = 0;
    isBlob = false;
    resetBlobShape();
    recreateShape();
    return this;
  }

  public final boolean isBlob() {
    return isBlob;
  }

  private void resetBlobShape() {
    blobShape = null;
  }

  private void updateBlobShape() {
    // The cast is done before the null check. A non-blob body here would throw ClassCastException.
    Blob blob = (Blob) body;
    if (blob == null)
      return;
    // The shape is built once and then only has its vertices updated, so no new object is made
    // each frame. This relies on the vertex count staying the same.
    if (blobShape == null) {
      blobShape = new JShape(JShapeType.POLYGON);
      for (int i = 0; i < blob.getVertexCount(); i++)
        blobShape.vertex(blob.getVertexX(i), blob.getVertexY(i));
    } else {
      for (int i = 0; i < blob.getVertexCount(); i++) {
        blobShape.setVertex(i, blob.getVertexX(i), blob.getVertexY(i));
      }
    }
  }

  private void drawBlobShape() {
    updateBlobShape();
    applyShapeStyle(blobShape);
    blobShape.draw(getCanvas());
  }

  private final Blob createBlobFromThis() {
    // With no shape there are no vertices, so no blob is made and changeBodyShape leaves body
    // null.
    if (shape == null)
      return null;
    Blob blob = Physics.createBlob();
    blob.create(this);
    blob.setBlobParams(blobDamping, blobFrequency);
    for (int i = 0; i < shape.getVertexCount(); i++)
      blob.vertex(shape.getVertexX(i), shape.getVertexY(i));
    return blob;
  }

  /** Move the JObj foreground */
  public final void toForeground() {
    if (getRoom() == null)
      return;
    getRoom().toForeground(this);
  }
  /** Move the JObj background */
  public final void toBackground() {
    if (getRoom() == null)
      return;
    getRoom().toBackground(this);
  }
  /**
   * Multiply the size by scale arg
   *
   * @param scale the scale to apply to the size, if is 1 don't change anything
   */
  @Override
  public final JObj scale(float scale) {
    // The resulting size goes through executeSetSize, so the 2 by 2 minimum still applies.
    setSize(getWidth() * scale, getHeight() * scale);
    return this;
  }

  /**
   * @param newDim New dim
   */
  @Override
  public final void setWidth(float newDim) {
    setSize(newDim, getHeight());
  }

  /**
   * @param newDim New dim
   */
  @Override
  public final void setHeight(float newDim) {
    setSize(getWidth(), newDim);
  }

  /**
   * Set size of the Obj, a width or height below 2 is raised to 2.
   *
   * @param width New width
   * @param height New height
   * @webref implemented
   */
  @Override
  public final JObj setSize(float width, float height) {
    executeSetSize(width, height);
    return this;
  }

  public final JObj setSizeFromSprite() {
    // The first frame is used as the reference size. With no sprite loaded nothing changes.
    if (getFrame(0) != null)
      setSize(getFrame(0).width, getFrame(0).height);
    return this;
  }

  private LifeCycleHandler<JObjLifeCycle> lifeCycleHandler = new LifeCycleHandler<>();

  /**
   * A clone has its own behaviours and life timer, which initObj clears and restarts, and no body
   * until initObj makes one.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    JObj clone = (JObj) super.clone();
    clone.lifeCycleHandler = new LifeCycleHandler<>();
    clone.lifeTimer = new JTimer();
    clone.body = null;
    return clone;
  }

  /**
   * @param dim New dim
   * @notWebref
   */
  @Override
  public final void setSize(float dim) {
    setSize(dim, dim);
  }

  private final void updateBodySize() {
    if (body == null)
      return;
    // Resizing the body may reset its transform, so the transform is saved and put back around it.
    stateBackup();
    if (body instanceof Box) {
      ((Box) body).setSize(getWidth(), getHeight());
      // The radius mixes getWidth() with the height field; both hold the same value after
      // executeSetSize.
      radius = (jvector.set(getWidth(), height).mag()) / 2.0f;
    } else if (body instanceof Circle) {
      float diameter = PApplet.min(getWidth(), getHeight());
      ((Circle) body).setSize(diameter);
      radius = diameter / 2.0f;
    } else if (body instanceof Polygon || body instanceof Blob) {
      // Blob is cast to Polygon here, so this branch works only if Blob extends Polygon.
      Polygon poly = (Polygon) body;
      // The scale factor is the new size divided by the current internal shape size, which is
      // updated later in executeSetSize.
      float scaleWidth = (width / shape.getWidth());
      float scaleHeight = (height / shape.getHeight());
      poly.scale(scaleWidth, scaleHeight);
      radius = (jvector.set(width, height).mag()) / 2.0f;
    }
    applyStateBackup();
  }

  private final void updateBoundsSize() {
    if (bounds instanceof AABBBounds) {
      ((AABBBounds) bounds).setSize(getWidth(), getHeight());
      radius = (jvector.set(width, height).mag()) / 2.0f;
    } else if (bounds instanceof CircleBounds) {
      // Circle bounds use the smaller side, the same as the circle body.
      float diameter = PApplet.min(getWidth(), getHeight());
      ((CircleBounds) bounds).setRadius(diameter / 2.0f);
      radius = diameter / 2.0f;
    }
  }

  private final void updateSpriteBoundsSize() {
    // The sprite bounds are updated lazily, only here, before the on-screen test.
    spriteBounds.setSize(getSpriteWidth(), getSpriteHeight());
  }

  /**
   * Set Sprite size
   *
   * @param width image width
   * @param height image heigth
   * @notWebref
   */
  public final void setSpriteSize(float width, float height) {
    setSpriteWidth(width);
    setSpriteHeight(height);
  }

  public final JObj scaleSprite(float scale) {
    setSpriteSize(getSpriteWidth() * scale, getSpriteHeight() * scale);
    return this;
  }

  /** Prevent future size jobj changes from affecting the sprite size */
  public final void fixedSpriteSize() {
    // Writing the computed size back into the explicit fields stops it from following later object
    // resizes.
    setSpriteSize(getSpriteWidth(), getSpriteHeight());
  }

  public final void scaleSpriteSize(float scale) {
    setSpriteWidth(getSpriteWidth() * scale);
    setSpriteHeight(getSpriteHeight() * scale);
  }

  public final void setSpriteSize(float dim) {
    setSpriteSize(dim, dim);
  }

  public final void resetSpriteSize() {
    resetSpriteWidth();
    resetSpriteHeight();
  }

  public final void setSpriteWidth(float width) {
    // The sprite size never goes below 1 pixel; -1 is kept only through the reset methods.
    spriteWidth = PApplet.max(1.0f, width);
  }

  public final void setSpriteHeight(float height) {
    spriteHeight = PApplet.max(1.0f, height);
  }

  public final void resetSpriteWidth() {
    spriteWidth = -1;
  }

  public final void resetSpriteHeight() {
    spriteHeight = -1;
  }

  @Override
  public final float getSpriteWidth() {
    // -1 is the marker for "follow the object size with the sprite aspect ratio".
    return spriteWidth == -1 ? getNotStretchedSpriteWidth() : spriteWidth;
  }

  @Override
  public final float getSpriteHeight() {
    return spriteHeight == -1 ? getNotStretchedSpriteHeight() : spriteHeight;
  }

  private final float getNotStretchedSpriteWidth() {
    PImage firstFrame = getFrame(0);
    if (firstFrame == null)
      return this.width;
    float spriteWidth = firstFrame.width;
    float spriteHeight = firstFrame.height;
    float width = getWidth();
    float height = getHeight();
    // Scale fits the frame inside the object. Example: a 100×50 frame in a 40×40 object gives
    // min(0.4, 0.8) = 0.4, so the result is 40×20.
    float scale = Math.min(width / spriteWidth,
        height / spriteHeight);
    return spriteWidth * scale;
  }

  private final float getNotStretchedSpriteHeight() {
    PImage firstFrame = getFrame(0);
    if (firstFrame == null)
      return this.height;
    float spriteWidth = firstFrame.width;
    float spriteHeight = firstFrame.height;
    float width = getWidth();
    float height = getHeight();
    float scale = Math.min(width / spriteWidth,
        height / spriteHeight);
    return spriteHeight * scale;
  }

  /**
   * Move the sprite to selected coordinates retaining the relative position with JObj
   *
   * @param x X coordinate
   * @param y Y coordinate
   * @notWebref
   */
  public final JObj moveSprite(float x, float y) {
    // Only the sprite moves, through JSprite; the object position stays the same.
    super.move(x, y);
    return this;
  }

  /**
   * Move the sprite to selected X coordinates retaining the relative position with JObj
   *
   * @param x X coordinate
   * @notWebref
   */
  public final JObj setSpriteX(float x) {
    super.move(x, getSpriteY());
    return this;
  }

  /**
   * Move the sprite to selected Y coordinates retaining the relative position with JObj
   *
   * @param y Y coordinate
   * @notWebref
   */
  public final JObj setSpriteY(float y) {
    super.move(getSpriteX(), y);
    return this;
  }

  public final float getSpriteX() {
    return super.getX();
  }

  public final float getSpriteY() {
    return super.getY();
  }

  private JTextStyle textStyle = null;
  private String text = null;

  public final JObj setTextStyle(JTextStyle textStyle) {
    this.textStyle = textStyle;
    return this;
  }

  private boolean pacmanEffect = false;

  /**
   * The string value of the passed object will be displayed above the Obj
   */
  public final JObj setText(Object object) {
    // A null argument throws NullPointerException here.
    return setText(object.toString());
  }

  public final JTextStyle getTextStyle() {
    // The style is created on first use and sized from the current height: text at 80% of the
    // height, moved up by 10%. Later resizes do not change it.
    if (textStyle == null) {
      textStyle = new JTextStyle();
      textStyle.setTextSize(getHeight() * 0.8f);
      textStyle.move(0, -getHeight() * 0.1f);
    }
    return textStyle;
  }

  private boolean poolingEnabled = false;
  private void staticSpeedManager() {
    // Without collision detection the speed is applied by hand each step. It moves the object by
    // speed per step, in pixels per frame.
    if (!isCollisionDetectionAvailable()) {
      relativeMove(getSpeedX(), getSpeedY());
      // Sets the speed again so the stored vector stays in sync when a body exists but is static.
      setSpeed(getSpeedX(), getSpeedY());
    }
  }

  static final float mapOverFrequency(float value, JRoom room) {
    // The value is scaled by the room frequency, so thresholds follow the step rate.
    return value * room.getFrequency();
  }
  private void initObj(float width, float height, JRoom room, boolean usePhysics) {
    // Behaviours are cleared first, so recycle() and copy() do not keep the previous owner's
    // scripts.
    clearBehaviors();

    initValues();
    setVisible(true);
    setUpdateOffscreen(true);
    // oPath keeps the default path, so removePath() can go back to it.
    oPath = path = new JPath();
    setPathSpeed(2);
    lifeTimer.reset();
    // The room is joined before the physics is set up, so createPhysics can find the room and add
    // the body.
    if (room != null)
      room.add(this);

    initPhysics(width, height, usePhysics);

    setColor(-1);
    setAlpha(255);

    lifeTimer.start();

    // The super setter is used, so the listener is only the search map sync, without a user
    // callback.
    super.setOnChangeListener(this::onVarChanged);
    set("JObj");
  }

  /**
   * If a objects has GHOST set as true, this object can be passed through. As his opposite the SOLID
   * prop turns an object from GHOST to solid. By default solid objects interact with physics
   * engine you can disable it settings <i>setPhysics(false)</i> or by using NOT_PHYSICS properties.
   * A corpse is never solid.
   *
   * @param isSolid is true by default, GHOST object can be pass through ( not solid) 
   * @webref Obj:properties
   * @return the current JObj object (this)
   * \jarfunct isSolid GET
   */
  public final JObj setSolid(boolean isSolid) {
    // A corpse is always forced to be non solid, whatever the argument says.
    if (isCorpse())
      isSolid = false;
    this.isSolid = isSolid;
    if (body == null)
      return this;
    // A non solid body stays in the world as a sensor: it reports contacts but does not collide.
    body.setSensor(!isSolid);
    return this;
  }

  /**
   * Returns true if JObj act as a solid material
   *
   * @webref Obj:properties
   */

  public final boolean isSolid() {
    return isSolid;
  }

  /**
   * A ghost object is not solid and not visible
   *
   * @param isGhost is false by default
   * @return the current JObj object (this)
   */
  public final JObj setGhost(boolean isGhost) {
    // A corpse is always a ghost.
    if (isCorpse())
      isGhost = true;
    this.isGhost = isGhost;
    // A ghost is both non solid and hidden; turning the ghost flag off makes the object solid and
    // visible again.
    setSolid(!isGhost);
    setVisible(!isGhost);
    return this;
  }

  /**
   * Returns true if JObj is a ghost, this object can be still touched by other objects
   *
   * @webref Obj:properties
   */
  public final boolean isGhost() {
    return isGhost;
  }

  /**
   * Apply a list of properties to the JObj, each property calls the matching setter (for example
   * STATIC calls setStatic(true) and NOT_STATIC calls setStatic(false)).
   *
   * @webref Obj:properties
   * @param props JProp List
   */
  public final JObj properties(JProp... props) {
    // Properties are applied in order, so a later opposite value (STATIC then NOT_STATIC) wins.
    for (JProp prop : props) {
      switch (prop) {
      case STATIC:
        setStatic(true);
        break;
      case SOLID:
        setSolid(true);
        break;
      case GHOST:
        setGhost(true);
        break;
      case VISIBLE:
        setVisible(true);
        break;
      case ACTIVE:
        setActive(true);
        break;
      case ROTATABLE:
        setRotatable(true);
        break;
      case CLICKABLE:
        setClickable(true);
        break;
      case MOUSE_INTERACTION:
        setMouseInteraction(true);
        break;
      case NOT_STATIC:
        setStatic(false);
        break;
      case NOT_SOLID:
        setSolid(false);
        break;
      case NOT_GHOST:
        setGhost(false);
        break;
      case NOT_VISIBLE:
        setVisible(false);
        break;
      case NOT_ACTIVE:
        setActive(false);
        break;
      case NOT_ROTATABLE:
        setRotatable(false);
        break;
      case NOT_CLICKABLE:
        setClickable(false);
        break;
      case NOT_MOUSE_INTERACTION:
        setMouseInteraction(false);
        break;
      case PHYSICS:
        setPhysics(true);
        break;
      case NOT_PHYSICS:
        setPhysics(false);
        break;
      case SENSOR:
        setSensor(true);
        break;
      case NOT_SENSOR:
        setSensor(false);
        break;
      case SILENT:
        setSilent(true);
        break;
      case NOT_SILENT:
        setSilent(false);
        break;
      default:
        break;
      }
    }
    return this;
  }

  /**
   * See {@link JObj#properties(JProp...) properties} method for a full descripton of JObj properties
   *
   * @webref Obj:properties
   */
  public final boolean hasProperty(JProp prop) {
    // Each property has a positive and a negated form, and exactly one of the pair is true at any
    // time.
    return (prop == JProp.STATIC && isStatic()) || (prop == JProp.NOT_STATIC && !isStatic())
        || (prop == JProp.SOLID && isSolid()) || (prop == JProp.NOT_SOLID && !isSolid())
        || (prop == JProp.GHOST && isGhost()) || (prop == JProp.NOT_GHOST && !isGhost())
        || (prop == JProp.ROTATABLE && isRotatable())
        || (prop == JProp.NOT_ROTATABLE && !isRotatable()) || (prop == JProp.VISIBLE && isVisible())
        || (prop == JProp.NOT_VISIBLE && !isVisible()) || (prop == JProp.ACTIVE && isActive())
        || (prop == JProp.NOT_ACTIVE && !isActive()) || (prop == JProp.CLICKABLE && isClickable())
        || (prop == JProp.NOT_CLICKABLE && !isClickable())
        || (prop == JProp.MOUSE_INTERACTION && getMouseInteraction())
        || (prop == JProp.NOT_MOUSE_INTERACTION && !getMouseInteraction())
        || (prop == JProp.PHYSICS && isPhysicsUsed()) || (prop == JProp.NOT_PHYSICS && !isPhysicsUsed())
        || (prop == JProp.SENSOR && isSensor()) || (prop == JProp.NOT_SENSOR && !isSensor())
        || (prop == JProp.SILENT && isSilent()) || (prop == JProp.NOT_SILENT && !isSilent());
  }

  /**
   * Returns true if the JObj has all the properties passed.
   *
   * @webref Obj:properties
   */
  public final boolean hasProperties(JProp... properties) {
    // An empty list returns true.
    for (JProp prop : properties)
      if (!hasProperty(prop))
        return false;
    return true;
  }

  boolean isPhysicsUsed = true;

  /** Imposto se questo oggetto sia affetto da fisici o no. */
  public final JObj setPhysics(boolean physicsUsed) {
    // createPhysics runs only on a change, because it rebuilds the whole body.
    if (physicsUsed != isPhysicsUsed) {
      createPhysics(physicsUsed);
    }
    return this;
  }

  void initValues() {

    health = new JVar(100);
    health.asFloat();
    health.setMin(0);
    health.setMax(100);

    jvector = new JVector();
    pvector = new PVector();
    gravity = new JVector();
    position = new JVector();
    angle = PConstants.TWO_PI;
    // width and height are still 0 here when called from initObj, so this radius is replaced once
    // the shape is set.
    radius = (new JVector(width, height).mag()) / 2.0f;
    speed = new JVector();
    moveConst = 1;
    followConst = 1;
    rotateConst = 0;

    shapeType = JShapeType.RECTANGLE;
  }

  final void onPhysicsUsageChanged(boolean physicsUsed) {

    if (body != null && getRoom() != null) {
      if (!physicsUsed)
        removeBody();
      else
        addBody();
    }
  }

  public final boolean isPhysicsUsed() {
    // The room can switch physics off for all its objects; with no room, only the object's own
    // flag counts.
    return isPhysicsUsed && (getRoom() == null || getRoom().isPhysicsUsed());
  }

  /** Return true if properties contains PHYSICS */
  public final boolean isPhysics() {
    // Only the object's flag, without the room setting.
    return isPhysicsUsed;
  }

  public final JObj setSensor(boolean isSensor) {
    // A sensor is a ghost (so hidden and non solid) that is also static. isSensor checks all
    // three.
    setGhost(isSensor);
    setStatic(isSensor);
    return this;
  }

  public final boolean isSensor() {
    return !isVisible() && isGhost() && isStatic();
  }

  final void updateScripts() {
    boolean toBeComputed = toBeUpdated();

    // the always() scripts run whenever a parent sketch exists
    if (getParent() != null)
      callBehavior(b -> b.always());
    
    // if object can be updated execute the scripts
    if (toBeComputed) {
      clickManager();
      callBehavior(b -> b.stepScript());
    } else if (isCorpse() && !killed) {
      kill();
    }
  }

  private void initPhysics(float width, float height, boolean isPhysicsUsed) {
    // The size fields are set directly, because setSize would compare with fields that are not yet
    // set.
    this.height = height;
    this.width = width;
    setSolid(true);
    // The mass is set after the body exists, so the density reaches the body.
    createPhysics(isPhysicsUsed);
    setMass(1);
    setActive(true);
    setRotatable(true);
    setFriction(1);
    setAngularFriction(1);
    setSurfaceFriction(1);
    setBounce(0);
  }

  void render() {
    if (getRoom() == null)
      return;
    if (isVisible() && toBeUpdated()) {
      display();
    }
  }

  void clickManager() {
    if (isClickable) {
      // onClick fires every step while the mouse is held over the object, not once per press.
      if (isUnderMouse() && getParent().mousePressed) {
        callBehavior(b -> b.onClick());
      } else {
        callBehavior(b -> b.noClick());
      }
    }
  }

  /**
   * Not available for JObj, always raises an exception.
   *
   * @param canvas (JENGINE DO NOT PASS THIS PARAM)
   */
  @Override
  public final void display(PGraphics canvas) {
    // JObj always draws onto its room canvas through display(), so an outside canvas is refused.
    Selvoza.exception("Unsupported operation : display(PGraphics) is not available for JObj.");
  }

  /**
   * Application hook, draws the object on the room canvas
   */
  public final void display() {
    final PGraphics canvas = getCanvas();
    // push/pop keep the modes and transform set here from leaking into other objects.
    canvas.push();
    canvas.rectMode(PConstants.CENTER);
    canvas.imageMode(PConstants.CENTER);
    canvas.textAlign(PConstants.CENTER, PConstants.CENTER);

    // Everything drawn by the behaviours is in object local coordinates, with the origin at the
    // centre and rotated by the angle.
    canvas.translate(getX(), getY());
    canvas.rotate(getAngle());
    internalAnimationsManager(canvas);
    callBehavior(b -> b.graphics());
    callBehavior(b -> b.aboveGraphics());
    canvas.pop();
  }

  /**
   * Display the sprite.
   *
   * @param canvas (JENGINE DO NOT PASS THIS PARAM)
   */
  public final void displaySprite(PGraphics canvas) {
    super.display(canvas);
  }

  public final void displaySprite() {
    displaySprite(getCanvas());
  }

  /** Show the object */
  public final JObj setVisible(boolean isVisible) {
    this.isVisible = isVisible;
    return this;
  }

  /** Return true if the object is visible */
  public final boolean isVisible() {
    return isVisible;
  }

  /**
   * If non active the object can't produce actions or other interactions, finally the object stay
   * still ( if not affected by external forces ).
   *
   * If the object is a corpse is always not active
   *
   * @param isActive Is false by default
   */
  public final JObj setActive(boolean isActive) {
    // Returning early when nothing changes prevents adding or removing the body twice.
    if (isActive() == isActive)
      return this;
    // A corpse can never become active again.
    if (!isCorpse())
      this.isActive = isActive;
    else
      this.isActive = false;

    if (getRoom() == null)
      return this;

    // An inactive object leaves the world; reactivating it adds the same body back.
    if (body != null) {
      if (!isActive()) {
        removeBody();
      } else {
        addBody();
      }
    }
    return this;
  }

  /** Return true if the object is active */
  public final boolean isActive() {
    return isActive;
  }

  public final JObj setSilent(boolean isSilent) {
    this.isSilent = isSilent;
    return this;
  }

  /** Return true if the object is silent */
  public final boolean isSilent() {
    return isSilent;
  }

  void executeSetSize(float width, float height) {
    updatedTransforms = false;
    // An exact size match skips the rebuild, but the transforms are still marked dirty above.
    if (getWidth() == width && getHeight() == height) {
      return;
    }
    // The mass is kept across the resize, so the density changes with the area.
    float oldMass = getMass();
    if (body instanceof Circle) {
      // A circle must keep equal sides: the side that changed wins, or the larger side when both
      // changed.
      if (this.width != width && this.height == height) {
        height = width;
      } else if (this.width == width && this.height != height) {
        width = height;
      } else {
        float diameter = PApplet.max(width, height);
        height = width = diameter;
      }
    }
    // The chained assignment keeps width and oWidth equal after clamping.
    this.width = oWidth = Math.max(MIN_WIDTH, width);
    this.height = oHeight = Math.max(MIN_HEIGHT, height);

    if(isPhysicsUsed()) {
      updateBodySize();
    }
    updateBoundsSize(); // sprite bounds are updated when checking if on screen
    updateInternalShape();
    setMass(oldMass);
  }

  /** Return variable text, if the object does not have a text it return "" */
  public String getText() {
    return text != null ? text : "";
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void stepScript() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void frameScript() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void postFrameScript() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void postStepScript() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void after() {
  }

  @Deprecated
  @Override
  @SelvozaMethod public void before() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void always() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void onAdd() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void onRemove() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void click() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void onClick() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void noClick() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void endClick() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void clickAction() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void mousePressed() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void mouseReleased() {
  }

  /**
   * @webref JObjLifeCycle
   */
  @Override
  @SelvozaMethod public void aboveGraphics() {
  }

  /** Set the text displayed above the Obj */
  public JObj setText(String text) {
    this.text = text;
    return this;
  }

  void updateBoundsTransforms() {
    float x = getX();
    float y = getY();
    float angle = getAngle();
    bounds.setPosition(x, y);
    bounds.setAngle(angle);
    spriteBounds.setPosition(x, y);
    spriteBounds.setAngle(angle);
  }

  /**
   * Rebuilding the body loses the transform, so it is read first and put back after.
   */
  private void createPhysics(boolean physicsUsed) {
    // A corpse never gets a body again.
    if (isCorpse())
      return;
    // keep the current transform and speeds across the body rebuild
    float x = getX();
    float y = getY();
    float speedX = getSpeedX();
    float speedY = getSpeedY();
    float angle = getAngle();
    float angularSpeed = getAngularSpeed();
    isPhysicsUsed = physicsUsed;
    // useShapeSize is false so the current size stays the same across the rebuild.
    setShape(getShapeType(), shape, false);
    onPhysicsUsageChanged(physicsUsed);
    move(x, y);
    setSpeed(speedX, speedY);
    setAngle(angle);
    setAngularSpeed(angularSpeed);
    // Without physics, rotation does not continue after a switch.
    if (!isPhysicsUsed)
      setAngularSpeed(0);
  }

  private final void drawBlobSprite() {
    updateBlobShape();
    getCanvas().noStroke();
    getCanvas().noFill();
    getCanvas().textureMode(PConstants.NORMAL);
    getCanvas().beginShape();
    getCanvas().texture(getCurrentFrame());
    float width = getWidth();
    float height = getHeight();
    float spriteWidth = getSpriteWidth();
    float spriteHeight = getSpriteHeight();
    float spriteWidthScale = spriteWidth / width;
    float spriteHeightScale = spriteHeight / height;
    float spriteX = getSpriteX();
    float spriteY = getSpriteY();
    // texture coordinates come from the rest shape, positions from the deformed blob
    if (blobShape != null) {
      for (int i = 0; i < getVertexCount(); i++) {
        // UV is the rest vertex shifted from [-w/2, w/2] to [0, 1]: x = -w/2 gives 0, and x = w/2
        // gives 1.
        float textureNormalU = (shape.getVertexX(i) + width / 2.0f) / width;
        float textureNormalV = (shape.getVertexY(i) + height / 2.0f) / height;
        getCanvas().vertex(spriteX + blobShape.getVertexX(i) * spriteWidthScale,
            spriteY + blobShape.getVertexY(i) * spriteHeightScale, textureNormalU, textureNormalV);
      }
    } else {
      for (int i = 0; i < getVertexCount(); i++) {
        float textureNormalU = (shape.getVertexX(i) + width / 2.0f) / width;
        float textureNormalV = (shape.getVertexY(i) + height / 2.0f) / height;
        getCanvas().vertex(spriteX + shape.getVertexX(i) * spriteWidthScale,
            spriteY + shape.getVertexY(i) * spriteHeightScale, textureNormalU, textureNormalV);
      }
    }
    getCanvas().endShape(PConstants.CLOSE);
  }

  final void updateTransform() {
    boolean toBeComputed = toBeUpdated();
    if (toBeComputed) {
      // Path, tweens, gravity, manual speed, then screen wrap. Wrap runs last so it sees the final
      // position.
      pathManager();
      moving();
      handleGravity();
      staticSpeedManager();
      handlePacmanEffect();
    }
  }

  @Override
  @SelvozaMethod public void loading() {
  }

  @Override
  @SelvozaMethod public void setup() {
  }

  @Override
  @SelvozaMethod public void graphics() {
    if (getRoom() == null) {
      return;
    }

    //TILE
    if (getTileId() != JObj.NO_TILE && getRoom() != null && getRoom().getTileMap() != null) {
      if (getTileId() != JObj.INVISIBLE_TILE) {
        getCanvas().translate(getSpriteX(), getSpriteY());
        int tileId = getFlippedTile();
        getRoom().getTileMap().drawTile(getCanvas(), tileId, getSpriteWidth(), getSpriteHeight(), getFrequency());
      }
    }
    //SPRITE
    else if (hasSprite()) {
      if (!isBlob()) {
        internalDrawSprite(getCanvas());
      } else {
        drawBlobSprite();
      }
    }
    //SHAPE
    else {
      // A shape may not yet exist, so it is built on first draw.
      if (shape == null)
        updateInternalShape();
      drawShape();
    }
    drawText();
  }

  private int getFlippedTile() {
    int tileId = getTileId();
    if (isFlippedHorizontally()) {
      tileId = JTileMap.flipTileHorizontally(tileId);
    }
    if (isFlippedVertically()) {
      tileId = JTileMap.flipTileVertically(tileId);
    }
    return tileId;
  }

  public final void drawShape() {
    if (shape != null) {
      getCanvas().pushMatrix();
      float scaleX = super.getCurrentScale();
      float scaleY = super.getCurrentScale();
      getCanvas().scale(scaleX, scaleY);
      getCanvas().translate(getSpriteX(), getSpriteY());
      if (!isBlob()) {
        applyShapeStyle(shape);
        shape.draw(getCanvas());
      } else {
        drawBlobShape();
      }
      getCanvas().popMatrix();
    }
  }

  private final void drawText() {
    if (text != null) {
      getCanvas().pushMatrix();

      getCanvas().translate(getSpriteX(), getSpriteY());
      PGraphics oldTextCanvas = getTextStyle().getCanvas();
      JTextStyle textStyle = getTextStyle();
      textStyle.setCanvas(getCanvas());
      float scaleX = super.getCurrentScale();
      float scaleY = super.getCurrentScale();
      getCanvas().scale(scaleX, scaleY);
      // The alpha is multiplied by the object alpha for this draw only; the colour is put back
      // after, so the fade does not build up each frame.
      int originalColor = textStyle.getColor();
      float originalAlpha = getCanvas().alpha(originalColor);
      textStyle.setAlpha(originalAlpha * getNormalizedCurrentAlpha());
      textStyle.draw(getText());
      textStyle.setColor(originalColor);
      // The previous canvas is put back, so a shared style still points to its own canvas.
      textStyle.setCanvas(oldTextCanvas);
      getCanvas().popMatrix();
    }
  }

  private int stroke = 0xFF000000;
  private float strokeWeight = 1;
  private boolean hasStroke = true;

  public final JObj setStroke(int color) {
    hasStroke = true;
    stroke = color;
    return this;
  }

  public final int getStroke() {
    return stroke;
  }

  public final JObj setStrokeWeight(float weight) {
    strokeWeight = weight;
    return this;
  }

  public final float getStrokeWeight() {
    return strokeWeight;
  }

  public final void noStroke() {
    hasStroke = false;
  }

  private final int getCompleteStroke() {
    // The stroke alpha is multiplied by the object alpha, so fading the object fades the outline
    // too.
    float strokeAlpha = getCanvas().alpha(getStroke());
    return getCanvas().color(getStroke(), strokeAlpha * getNormalizedCurrentAlpha());
  }

  private final void applyShapeStyle(JShape shape) {
    if (hasStroke && getStrokeWeight() > 0) {
      int completeStroke = getCompleteStroke();
      // A fully transparent black stroke (0) turns the outline off.
      shape.setStroke(completeStroke != 0);
      shape.setStroke(completeStroke);
      shape.setStrokeWeight(getStrokeWeight());
    } else {
      shape.setStroke(false);
    }
    shape.setFill(getCanvas().color(getCurrentColor(), getCurrentAlpha()));
  }

  private final float getNormalizedCurrentAlpha() {
    // Maps the alpha to [0, 1] using the sketch alpha range; without a parent it assumes 255.
    return PApplet.map(getCurrentAlpha(), 0, getParent() != null ? getParent().g.colorModeA : 255, 0, 1);
  }
  private float cornerRadius = 0.0f;
  private boolean isClickable;
  private Runnable onClickAction;

  public final float getCornerRadius() {
    return cornerRadius;
  }

  public final void setCornerRadius(float cornerRadius) {
    if (this.cornerRadius == cornerRadius)
      return;
    this.cornerRadius = cornerRadius;
    // Only the rectangle outline has rounded corners, so other types are not rebuilt.
    if (getShapeType() == JShapeType.RECTANGLE) {
      updateInternalShape();
    }
  }

  /**
   * Set Obj callback action associated with click event.
   *
   * Use the name of the method in the main sketch without the parentesis; the method must accept
   * only a JObj as a parameter.
   */
  public final JObj setOnClickAction(String callback) {
    return setOnClickAction(() -> {
      if (callback != null)
        try {
          // The callback is looked up by name on the sketch and is given this object; any failure
          // is reported as a callback error.
          JCaller.call(getParent(), callback, this);
        } catch (Throwable e) {
          Selvoza.exception(
              "An invalid Callback was passed to JObj.setOnClickActionCallback, make sure this method accept only a JObj as a parameter and that this method is defined in your main PApplet.");
        }
    });
  }

  /**
   * Set Obj callback action associated with click event.
   *
   * Use callback = null to reset the current obj routine
   */
  public JObj setOnClickAction(Runnable callback) {
    onClickAction = callback;
    return this;
  }

  final boolean isLoadingCalled() {
    return loadingCalled;
  }

  private final void runOnClickActionCallback() {
    if (onClickAction != null)
      onClickAction.run();
  }

  public final JObj enableClickable() {
    return setClickable(true);
  }

  public final JObj disableClickable() {
    return setClickable(false);
  }

  public final boolean isClickable() {
    return isClickable;
  }

  public final JObj setClickable(boolean isClickable) {
    this.isClickable = isClickable;
    return this;
  }

  /** Return true if the clickable object is pressed under the mouse */
  public final boolean isClicked() {
    // A click needs both a press that started on the object and the mouse still over it.
    return isClickable() && isPressed && isUnderMouse();
  }

  /**
   * Return true if a mouse pressed is happending on button JObj
   *
   * @notWebref
   */
  @Deprecated
  public boolean isSelected() {
    return isPressed;
  }

  /** 
   * Return true if the mouse is pressed on this object 
   * @webref JObjMethods:JObjMethods
   */
  @Deprecated
  public boolean isPressed() {
    return isPressed && isUnderMouse();
  }

  final void setLoadingCalled(boolean value) {
    loadingCalled = value;
  }

  final void handleSetup() {
    // setup runs once. When the room is still loading it is queued until loading ends.
    if (!isSetup()) {
      setSetup(true);
      if (room != null && !room.isLoaded())
        room.addLoadingTask(() -> {
          callBehavior(b -> b.setup());
        });
      else {
        callBehavior(b -> b.setup());
      }
    }
  }

  /**
   * Ritorna true se il JObj e' fuori dai bordi della stanza.
   *
   * @notWebref
   */
  public final boolean isOutOfRoom() {
    if (room == null)
      return true;
    // The radius pads the room bounds, so the object is outside only once it is fully past the
    // edge.
    if (getX() - getRadius() > room.getWidth() || getY() - getRadius() > room.getHeight()
        || getX() + getRadius() < 0 || getY() + getRadius() < 0)
      return true;
    return false;
  }

  /** Ritorna true se la texture dell'JObj si trova sullo schermo. */
  public final boolean isOnScreen() {
    if (room == null)
      return false;
    updateSpriteBoundsSize();
    AABBBounds bounds = spriteBounds;
    float halfBoundsWidth = bounds.getCalculatedWidth() / 2.0f;
    float halfBoundsHeight = bounds.getCalculatedHeight() / 2.0f;
    // The sprite bounds are compared with the visible room area from screen to room conversion,
    // moved by the user offset.
    return !(offsetX + bounds.getX() - halfBoundsWidth > getRoom().screenToRoomX(getCanvas().width) ||
        offsetY + bounds.getY() - halfBoundsHeight > getRoom().screenToRoomY(getCanvas().height) ||
        offsetX + bounds.getX() + halfBoundsWidth < getRoom().screenToRoomX(0) ||
        offsetY + bounds.getY() + halfBoundsHeight < getRoom().screenToRoomY(0));
  }

  /**
   * Check if JObj isn't visible on screen
   *
   * @notWebref
   */
  @Deprecated
  public final boolean isOutOfScreen() {
    return !isOnScreen();
  }

  /**
   * Move to x position, retaining y
   *
   * @param newX New X position
   */
  public final JObj setX(float newX) {
    return move(newX, getY());
  }

  /**
   * Move to y position, retaining x
   *
   * @param newY New Y position
   */
  public final JObj setY(float newY) {
    return move(getX(), newY);
  }

  /**
   * Set Obj position, if the obj is physics body present will move the body accordingly
   *
   * If the Obj has a parent obj, it follows the parent movements<br>
   * Example <code>child.setParentObj(parent); child.move(0,0);</code><br>
   * if the parent is moved, the child move accordingly
   *
   * @param newX New X
   * @param newY New Y
   * @webref implemented
   * @jarsickparam null
   */
  @Override
  public final JObj move(float newX, float newY) {
    executeMove(newX, newY);
    return this;
  }

  /** Move Obj to a random position */
  public final JObj moveRandom() {
    if (getRoom() != null)
      return move((float) Math.random() * getRoom().getWidth(), (float) Math.random() * getRoom().getHeight());
    if (Selvoza.getParent() != null)
      return move((float) Math.random() * Selvoza.getParent().width,
          (float) Math.random() * Selvoza.getParent().height);
    return this;
  }

  /** Move Obj to a PVector */
  public final JObj move(PVector position) {
    executeMove(position.x, position.y);
    return this;
  }

  /**
   * Moves the Obj relative to "obj" at distance specified respecting the angle obtained by the line
   * between the obj passed and JObj, if the Obj is the same as "this" Obj the method does nothing.
   */
  public final JObj setDistFrom(JObj obj, float distance) {
    // A null or self target leaves the object where it is, since there is no direction.
    if (obj == null || obj == this) {
      return this;
    }
    // The current direction from obj is kept, so only the distance changes; a zero vector leaves
    // the point on obj.
    JVector dir = jvector.set(getX() - obj.getX(), getY() - obj.getY());
    dir.setMag(distance);
    move(dir.x + obj.getX(), dir.y + obj.getY());
    return this;
  }

  /** Returns true if setup() is executed */
  @Override
  public final boolean isSetup() {
    return setupExecuted;
  }

  /**
   * Moves this Obj to the position of the passed obj, does nothing if obj is null or this Obj is a
   * corpse.
   */
  public final JObj move(JObj obj) {
    if (isCorpse())
      return this;
    if (obj == null)
      return this;

    move(obj.getX(), obj.getY());
    return this;
  }

  /** Move Obj to a JVector */
  public final void move(JVector vect) {
    move(vect.x, vect.y);
  }

  /** Relative move to current Obj Position */
  public final JObj relativeMove(float addX, float addY) {
    return move(getX() + addX, getY() + addY);
  }

  /** Returns X position relative to the parent room */
  @Override
  public final float getX() {
    // The stored position is used unless a live body in a physics room exists; a corpse always
    // uses it.
    if (isCorpse() || !isPhysicsAvailable())
      return position.x;
    return body.getX();
  }

  /** Returns Y position relative to the parent room */
  @Override
  public final float getY() {
    if (isCorpse() || !isPhysicsAvailable())
      return position.y;
    return body.getY();
  }

  /** Returns the X change since the previous saved transform */
  public final float getDeltaX() {
    return deltaX;
  }

  /** Returns the Y change since the previous saved transform */
  public final float getDeltaY() {
    return deltaY;
  }

  /** Returns the angle change since the previous saved transform */
  public final float getDeltaAngle() {
    return deltaAngle;
  }

  /** Moves the object to the center of his room */
  public final JObj center() {
    if (getRoom() != null)
      move(getRoom().getWidth() / 2.0f, getRoom().getHeight() / 2.0f);
    return this;
  }

  /**
   * Return the current position into a PVector
   */
  public final PVector getPositionVector() {
    return new PVector(getX(), getY());
  }

  /** Retrieve the position of an absolute point relative to this Obj */
  @Deprecated
  public final float[] getRelativeXY(float absoluteX, float absoluteY) {
    float[] res = new float[2];
    float x, y;
    x = absoluteX - getX();
    y = absoluteY - getY();

    // The angle is negated to turn an absolute offset into the object's local frame.
    float theta = -getAngle();

    float sin = PApplet.sin(theta);
    float cos = PApplet.cos(theta);
    res[0] = x * cos - y * sin;
    res[1] = x * sin + y * cos;
    return res;
  }

  /**
   * Translate a position relative to this Obj (rotated by its angle) into absolute room
   * coordinates.
   */
  @Deprecated
  public final float[] getAbsoluteXY(float relativeX, float relativeY) {
    float[] res = new float[2];
    float x = relativeX;
    float y = relativeY;
    float theta = getAngle();
    res[0] = x * PApplet.cos(theta) - y * PApplet.sin(theta) + getX();
    res[1] = x * PApplet.sin(theta) + y * PApplet.cos(theta) + getY();
    return res;
  }

  public final PVector getRelativePoint(float absoluteX, float absoluteY, PVector dest) {
    if (dest == null)
      dest = new PVector();
    float x, y;
    x = absoluteX - getX();
    y = absoluteY - getY();
    float theta = -getAngle();
    float sin = PApplet.sin(theta);
    float cos = PApplet.cos(theta);
    dest.x = x * cos - y * sin;
    dest.y = x * sin + y * cos;
    return dest;
  }

  public final PVector getAbsolutePoint(float relativeX, float relativeY, PVector dest) {
    if (dest == null)
      dest = new PVector();
    float x = relativeX;
    float y = relativeY;
    float theta = getAngle();
    float sin = PApplet.sin(theta);
    float cos = PApplet.cos(theta);
    dest.x = x * cos - y * sin + getX();
    dest.y = x * sin + y * cos + getY();
    return dest;
  }

  public final Runnable getOnClickAction() {
    return onClickAction;
  }

  final void setSetup(boolean value) {
    setupExecuted = value;
  }

  public final void executeClickAction() {
    if (isClickable()) {
      callBehavior(b -> b.clickAction());
      runOnClickActionCallback();
    }
  }

  void mouseEvent(MouseEvent event) {
    try {
      // Events are ignored while the room is not displayed.
      if (getRoom() != null && !getRoom().isOnScreen())
        return;
      switch (event.getAction()) {
      case MouseEvent.PRESS:
        if (isClickable() && isUnderMouse()) {
          // isPressed is set only on a press over the object, so a release over it after a drag
          // from elsewhere does not click.
          isPressed = true;
          callBehavior(b -> b.click());
        }
        callBehavior(b -> b.mousePressed());
        break;
      case MouseEvent.RELEASE:
        if (isClickable() && isUnderMouse()) {
          callBehavior(b -> b.endClick());
          // The click action needs both press and release over the object.
          if (isPressed)
            executeClickAction();
        }
        // Every release clears the press, wherever it happens.
        isPressed = false;
        callBehavior(b -> b.mouseReleased());
        break;
      default:
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void executeMove(float newX, float newY) {
    updatedTransforms = false;
    // The body is moved first; position is also stored, so the value survives later body rebuilds
    // and physics switches.
    if (!isCorpse() && isPhysicsUsed() && body != null)
      body.setPosition(newX, newY);
    position.x = newX;
    position.y = newY;
    // The bounds follow every move, so containsPoint and intersects do not lag a frame.
    updateBoundsTransforms();
  }

  /**
   * Retrieve the position of an absolute point relative to this Obj
   */
  public final PVector getRelativePoint(float absoluteX, float absoluteY) {
    return getRelativePoint(absoluteX, absoluteY, new PVector());
  }

  /**
   * Load the sprite to display for the JObj.
   *
   * @param fileName Image name
   * @param frameWidth Portion width
   * @param frameHeight Portion height
   * @param margin margin around the frames
   * @param spacing spacing between the frames
   */
  public final JObj loadSprite(String fileName, int frameWidth, int frameHeight, int margin, int spacing) {
    if (fileName != null) {
      try {
        load(fileName, frameWidth, frameHeight, margin, spacing,
            getParent());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return this;
  }

  /**
   * Load the sprite to display for the JObj.
   *
   * @param fileName Image name
   * @param frameWidth Portion width
   * @param frameHeight Portion height
   */
  public final JObj loadSprite(String fileName, int frameWidth, int frameHeight) {
    return loadSprite(fileName, frameWidth, frameHeight, 0, 0);
  }

  /**
   * Load the sprite to display for the JObj.
   *
   * @param fileName Absolute or relative image path
   */
  public final JObj loadSprite(String fileName) {
    return loadSprite(fileName, 0, 0);
  }

  /**
   * Does nothing.
   *
   * @deprecated Not supported anymore
   * @notWebref
   */
  @Deprecated
  public final JObj loadSprite(String name, int numberOfFrameWidth, int frameHeight, float spriteWidth,
      float viewWidth) {
    return this;
  }

  /** @deprecated Used for old Images loading, not recommended */
  @Deprecated
  public final void loadSprite(String name, int numberOfFrame) {
    loadSprite(name, numberOfFrame, 1);
  }

  /**
   * Set sprite, copying its frames and animation settings.
   *
   * @param sprite
   */
  public final JObj setSprite(JSprite sprite) {
    // The frames are shared with the other sprite, not copied.
    this.sprite = sprite.getInternalSprite();
    setLoop(sprite.isLooping());
    setFrameRate(sprite.getFrameRate());
    setFrameSkip(sprite.getFrameSkip());
    setFrequency(sprite.getFrequency());
    return this;
  }

  /**
   * Set image to display. This image could be preloaded with a default <i>loadImage()</i> method.
   *
   * @param image The image to be displayed
   */
  public final JObj setSprite(PImage image) {
    // A null image gives a warning instead of an exception, so the sketch keeps running.
    if (image != null) {
      return setSprite(new JSprite(image));
    }
    // do not throw any exception as we don't want to stop
    // the execution.
    Selvoza.warning("A null Image was passed to setSprite");
    return this;
  }

  public final JSprite getSprite() {
    return this;
  }

  public final boolean hasSprite() {
    // An empty sprite counts as no sprite.
    return sprite != null && sprite.size() != 0;
  }

  // TILE SPRITE

  public static int NO_TILE = -1;
  public static int INVISIBLE_TILE = 0;
  private int tileId = NO_TILE;

  public final JObj setTileId(int tileId) {
    this.tileId = tileId;
    return this;
  }

  public final int getTileId() {
    return tileId;
  }

  public final boolean hasTile() {
    return getTileId() != JObj.NO_TILE;
  }

  private boolean drawOnlyOnTileMapLayer = false;
  private String tileMapLayerID;

  @SelvozaInternalMember
  private void setDrawOnlyOnTileMapLayer(boolean drawOnlyOnTileMapLayer) {
    this.drawOnlyOnTileMapLayer = drawOnlyOnTileMapLayer;
  }

  boolean isDrawnOnlyOnTileMapLayer() {
    return drawOnlyOnTileMapLayer;
  }

  public final JObj setTileMapLayer(String tileMapLayerID) {
    // Any layer ID, even an empty one, makes the object draw only on that layer; null clears it.
    setDrawOnlyOnTileMapLayer(tileMapLayerID != null);
    this.tileMapLayerID = tileMapLayerID;
    return this;
  }

  public final String getTileMapLayer() {
    return tileMapLayerID;
  }

  /**
   * Set the health value of the JObj.
   */
  @Deprecated
  public void setHealth(float newValue) {
    health.set(newValue);
  }

  /** Aumenta la salute della quantità specificata. */
  @Deprecated
  public void addHealth(float value) {
    health.add(value);
  }

  /** Diminuisce la salute della quantità specificata. */
  @Deprecated
  public void subHealth(float value) {
    health.sub(value);
  }

  /** Return remaining health value */
  @Deprecated
  public float getHealth() {
    return health.getFloat();
  }
  
  @Deprecated
  public void restoreHealth() {
    health.set(100);
  }

  @Deprecated
  public boolean isDead() {
    return health.getFloat() <= 0;
  }

  /**
   * Set the rotation of the sprite.
   *
   * @param angle angle in radians
   */
  public final void setSpriteAngle(float angle) {
    super.setAngle(angle);
  }

  public final PVector getAbsolutePoint(float relativeX, float relativeY) {
    return getAbsolutePoint(relativeX, relativeY, new PVector());
  }

  /**
   * Set Obj orientation towards "obj"
   */
  public final void setAngle(JObj obj) {
    setAngle(obj.getX(), obj.getY());
  }

  /**
   * Equivalent to getRelativePoint(absolutePoint.x, absolutePoint.y, dest)
   */
  public final PVector getRelativePoint(PVector absolutePoint, PVector dest) {
    return getRelativePoint(absolutePoint.x, absolutePoint.y, dest);
  }

  /** Set a relative rotation to angle */
  @Deprecated
  public final void setRelativeAngle(float angle) {
    setAngle(getAngle() + angle);
  }

  /** Set a relative rotation to angle */
  public final void addAngle(float angle) {
    setAngle(getAngle() + angle);
  }

  /**
   * Equivalent to getAbsolutePoint(relativePoint.x, relativePoint.y, dest)
   */
  public final PVector getAbsolutePoint(PVector relativePoint, PVector dest) {
    return getAbsolutePoint(relativePoint.x, relativePoint.y, dest);
  }

  /** Rotate the Obj around a fixed point */
  public final void setAngleAround(float angle, float x, float y) {
    // The position is computed from the current position before the angle changes.
    PVector newPos = rotatePoint(getX(), getY(), angle, x, y);
    setAngle(angle);
    move(newPos.x, newPos.y);
  }

  /**
   * If you called a rotation and want read the rotation state you can use this function.
   *
   * @return angle in radians
   */
  public final float getAngle() {
    // A live body holds the real angle; the field is only a fallback.
    if (isPhysicsUsed() && body != null)
      return body.getRotation();
    return angle;
  }

  /** If true the object can takes the slope of the surface on which it collides */
  public final JObj setRotatable(boolean rotatable) {
    isRotatable = rotatable;
    if (body == null)
      return this;
    body.setRotatable(rotatable);
    return this;
  }

  /** Return true if the Obj is rotable */
  public final boolean isRotatable() {
    return isRotatable;
  }

  public final PVector getRelativePoint(PVector absolutePoint) {
    return getRelativePoint(absolutePoint, new PVector());
  }

  /**
   * Equivalent to getAbsolutePoint(relativePoint, new PVector())
   */
  public final PVector getAbsolutePoint(PVector relativePoint) {
    return getAbsolutePoint(relativePoint, new PVector());
  }

  /**
   * @param newAngle angle in radians
   */
  @Override
  public final JObj setAngle(float newAngle) {
    updatedTransforms = false;
    angle = newAngle;
    if (isPhysicsUsed() && body != null)
      body.setRotation(getConventionalAngle(angle));
    updateBoundsTransforms();
    return this;
  }

  /**
   * Return density
   */
  private float densityFromMass(float mass) {
    // The mass is spread over the current area. A 10×10 box with mass 1 has density 0.01.
    return mass / getArea();
  }

  /**
   * Return mass
   */
  private float massFromDensity(float density) {
    return density * getArea();
  }

  /**
   * Set JObj mass arg
   */
  public final JObj setMass(float mass) {
    return setDensity(densityFromMass(mass));
  }

  /**
   * Return physics body mass arg
   */
  public final float getMass() {
    return massFromDensity(getDensity());
  }

  /** Set the density of the physics body */
  public final JObj setDensity(float density) {
    // A negative density is stored as 0, but the body gets the raw argument.
    this.density = Math.max(density, 0);
    if (isPhysicsUsed() && body != null)
      body.setDensity(density);
    return this;
  }

  /** Return density of the physics body */
  public final float getDensity() {
    if (isPhysicsUsed() && body != null)
      return body.getDensity();
    return density;
  }

  /** Return the area of the physics body */
  public final float getArea() {
    if (shape != null)
      return shape.getArea();
    // Without a shape the area is width × height.
    return width * height;
  }
  private ArrayList<JObj> touchingCache = new ArrayList<>(32);
  private List<JContact> contactsCache = null;
  private Boolean isUnderMouseCache = null;
  private static final int GROUNDED_STEP_DELAY = 4;
  void clearPhysicsCache() {
    // Ground state is carried over only for objects that can be grounded, so wasGrounded compares
    // two steps.
    if (isPhysics() && !isStatic() && isSolid()) {
      wasGroundedCache = isGroundedCache;
      isGroundedCache = null;
    }
    isUnderMouseCache = null;
    // The caches are cleared in place, so lists already handed out empty at the next step.
    if (touchingCache != null) {
      touchingCache.clear();
    }
    if (contactsCache != null) {
      contactsCache.clear();
    }
  }

  private boolean isTouchingCacheEmpty() {
    return touchingCache == null || touchingCache.isEmpty();
  }

  private boolean isContactsCacheEmpty() {
    return contactsCache == null || contactsCache.isEmpty();
  }

  public final List<JObj> getAllTouching() {
    // The raw Predicate cast picks this overload over the Class one for a null argument.
    return getAllTouching((Predicate) null);
  }

  public final List<JObj> getAllTouching(Predicate<? super JObj> filter) {
    List<JObj> objs = getTouchingList(filter);
    if (objs != null) {
      // A copy is returned so callers cannot change the shared cache.
      return new ArrayList<>(objs);
    }
    return new ArrayList<>(0);
  }

  public final <T extends JObj> ArrayList<T> getAllTouching(Class<T> objClass) {
    ArrayList<JObj> objs = getTouchingList(null);
    ArrayList<T> result = new ArrayList<>();
    for (JObj obj : objs) {
      if (objClass.isInstance(obj))
        result.add(objClass.cast(obj));
    }
    return result;
  }

  private final ArrayList<JObj> getTouchingList(Predicate<? super JObj> filter) {
    if (filter == null)
      return getRawTouchingList();
    ArrayList<JObj> result = new ArrayList<JObj>();
    ArrayList<JObj> rawList = getRawTouchingList();
    for (JObj obj : rawList) {
      if (filter.test(obj))
        result.add(obj);
    }
    return result;
  }

  /**
   * Orient the Obj towards the point (rX, rY)
   */
  public final void setAngle(float rX, float rY) {
    setAngle(angleFromPoint(rX, rY));
  }

  /**
   * Return the first element that touches JObj. Return default object if there is no obj touching
   */
  public final JObj getTouching() {
    List<JObj> array = getTouchingList(null);
    // When nothing is touched the default object is returned, never null.
    if (array.size() <= 0)
      return Selvoza.getDefaultObj();
    return array.get(0);
  }

  /**
   * Return a touching JObj whose name or general name is the key
   *
   * @param key
   */
  public final JObj getTouching(Object key) {
    List<JObj> array = getTouchingList(null);
    if (array.size() <= 0)
      return Selvoza.getDefaultObj();
    for (int i = 0; i < array.size(); i++) {
      JObj obj = array.get(i);
      if (obj.getString().compareTo(key.toString()) == 0) {
        return obj;
      }
      if (obj.getGeneralName().compareTo(key.toString()) == 0) {
        return obj;
      }
    }
    return Selvoza.getDefaultObj();
  }

  /**
   * Return the first object that satisfies all the properties
   *
   * @param properties Properties array to check
   * @return JObj found
   */
  public final JObj getTouching(JProp... properties) {
    List<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (obj.hasProperties(properties)) {
        return obj;
      }
    }
    return Selvoza.getDefaultObj();
  }

  /**
   * Return the first object that satisfies the property
   *
   * @param property Property to check
   * @return JObj found
   */
  public final JObj getTouching(JProp property) {
    List<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (obj.hasProperty(property)) {
        return obj;
      }
    }
    return Selvoza.getDefaultObj();
  }

  /**
   * Return the first touching Obj that is an instance of objClass, or null
   */
  public final <T extends JObj> T getTouching(Class<T> objClass) {
    List<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (objClass.isInstance(obj)) {
        return (T) obj;
      }
    }
    return null;
  }

  /** Return true if getTouchingAt(x, y) is different than default object */
  public final boolean isTouchingAt(float relativeX, float relativeY) {
    return getTouchingAt(relativeX, relativeY) != Selvoza.getDefaultObj();
  }

  /**
   * Return another object at the position (relativeX, relativeY) relative to this Obj. Return
   * default Obj if there is no Obj at this point.
   */
  public final JObj getTouchingAt(float relativeX, float relativeY) {
    if (getRoom() == null)
      return Selvoza.getDefaultObj();
    PVector absoluteXY = getAbsolutePoint(relativeX, relativeY, pvector);
    // Objects under the point must have physics when this object uses collisions.
    ArrayList<JObj> objsAt = getRoom().getAllObjsAt(absoluteXY.x, absoluteXY.y, obj -> !isCollisionDetectionAvailable() || obj.isPhysics());
    for (JObj obj : objsAt) {
      if (obj != this) {
        return obj;
      }
    }
    return Selvoza.getDefaultObj();
  }

  /**
   * Return true if there is any touching obj
   */
  public final boolean isTouching() {
    return isTouching(obj -> !isCollisionDetectionAvailable() || obj.isPhysics());
  }

  /** Add to the current angle the angle towards the point (rX, rY) */
  public final void addAngle(float rX, float rY) {
    setAngle(getAngle() + angleFromPoint(rX, rY));
  }

  /**
   * Return the magnitude of the half size vector, using the larger of the Obj and sprite sizes.
   */
  public final float getRadius() {
    // The larger of the object and sprite sizes is used, so the radius covers whichever extends
    // further.
    return jvector
        .set(Math.max(getWidth(), getSpriteWidth()) / 2.0f, Math.max(getHeight(), getSpriteHeight()) / 2.0f)
        .mag();
  }

  /** Return true if the object is static */
  public final boolean isStatic() {
    return isStatic;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj. <br>
   * <br>
   * </b> E' possibile specificare una Stringa come argomento (tag), la funzione ritornera' true se
   * JObj sta toccando un'altro JObj che ha come id questa Stringa. ( Vedi esempi per piu'
   * chiarezza ).
   *
   * @param tag (Label) The tag of the object
   */
  public final boolean isTouching(Object tag) {
    ArrayList<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (obj.getString().compareTo(tag.toString()) == 0) {
        return true;
      }
      if (obj.getGeneralName().compareTo(tag.toString()) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj. <br>
   * <br>
   * </b> E' possibile specificare una array di JProp (array), la funzione ritornera' true se JObj
   * sta toccando un'altro JObj che ha tutte le proprieta del<br>
   * array.
   *
   * @param properties Properties to check
   */
  public final boolean isTouching(JProp... properties) {
    ArrayList<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (obj.hasProperties(properties)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj che ha la proprieta specificata.
   *
   * @param property Property to check
   */
  public final boolean isTouching(JProp property) {
    ArrayList<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (obj.hasProperty(property)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj. <br>
   * <br>
   * </b> E' possibile specificare una classe come argomento, la funzione ritornera' true solo se
   * JObj sta toccando un'altro JObj e tale Obj e' un'istanza della classe specificata.
   *
   * @param objClass Class to check
   */
  public final boolean isTouching(Class<? extends JObj> objClass) {
    ArrayList<JObj> array = getTouchingList(null);
    for (JObj obj : array) {
      if (objClass.isInstance(obj)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj che non soddisfa il predicato.
   *
   * @param predicate Objs not to check
   */
  public final boolean isTouchingExcept(Predicate<? super JObj> predicate) {
    ArrayList<JObj> array = getTouchingList(null);
    // The mouse object is taken out of the list and never counts.
    if (getRoom() != null)
      array.remove(getMouse());
    for (JObj obj : array) {
      if (!predicate.test(obj))
        return true;
    }
    return false;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj. <br>
   * <br>
   * </b> E' possibile specificare una array di Class (array), la funzione ritornera' true solo se
   * JObj sta toccando un'altro JObj e tale Obj non appartiene a NESSUNA classe definita del
   * <br>
   * array.
   *
   * @param objClasses Class of JObj to check
   */
  public final boolean isTouchingExcept(Class<?>... objClasses) {
    return isTouchingExcept(obj -> {
      for (Class<?> objClass : objClasses) {
        if (objClass.isInstance(obj))
          return true;
      }
      return false;
    });
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj. <br>
   * <br>
   * </b> E' possibile specificare una array di JObj (array), la funzione ritornera' true solo se JObj
   * sta toccando un'altro JObj tale che l'Obj specificato non appartiene al<br>
   * array.
   *
   * @param objs Objs not to check
   */
  public final boolean isTouchingExcept(JObj... objs) {
    return isTouchingExcept(obj -> {
      for (JObj other : objs) {
        if (obj == other)
          return true;
      }
      return false;
    });
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj che non ha tutte le proprieta del
   * array.
   *
   * @param properties Properties to check
   */
  public final boolean isTouchingExcept(JProp... properties) {
    return isTouchingExcept(obj -> obj.hasProperties(properties));
  }

  /** Ritorna "true" se questo JObj sta toccando un qualsiasi JObj tranne se stesso */
  public final boolean isTouchingExcept() {
    return isTouching();
  }

  /**
   * Equivalent to {@link #isTouchingOnDirection(float, float, Predicate)} with null
   * Predicate
   * 
   * @param dx OBJ direction x
   * @param dy OBJ direction y
   */
  public final boolean isTouchingOnDirection(float dx, float dy) {
    return isTouchingOnDirection(dx, dy, null);
  }

  /**
   * Check whether this JObj is touching a solid JObj 'o' such that the angle between the vector
   * ({@code dx}, {@code dy}) and the normal vector on the contact point is below 45 deg.
   * <p>
   * Equivalent to
   * {@code (getTouchingOnDirection(dx, dy, filter) != null)}.
   * 
   * @param dx     OBJ direction x
   * @param dy     OBJ direction y
   * @param filter Predicate to test on touched objects, if any.
   * @return {@code true} in case of collision, {@code false} otherwise
   */
  public final boolean isTouchingOnDirection(float dx, float dy, Predicate<? super JObj> filter) {
    return getTouchingOnDirection(dx, dy, filter) != null;
  }

  /**
   * Equivalent to {@link #getTouchingOnDirection(float, float, Predicate)} with null
   * Predicate
   * 
   * @param dx OBJ direction x
   * @param dy OBJ direction y
   */
  public final JObj getTouchingOnDirection(float dx, float dy) {
    return getTouchingOnDirection(dx, dy, null);
  }

  /**
   * Get any solid JObj 'o' such that this JObj is colliding with 'o' and such that the angle
   * between the vector ({@code dx}, {@code dy}) and the normal vector on the contact point is
   * below 45 deg.
   * 
   * @param dx     OBJ direction x
   * @param dy     OBJ direction y
   * @param filter Predicate to test on touched objects, if any.
   * 
   * @return the touched JObj if any, or null
   */
  public final JObj getTouchingOnDirection(float dx, float dy, Predicate<? super JObj> filter) {
    return getTouchingOnDirection(dx, dy, filter, null);
  }

  public final JObj getTouchingOnDirection(float dx, float dy, Predicate<? super JObj> filter,
      Consumer<? super Contact> onContactFound) {
    // A contact counts if its normal points within 45° of (dx, dy).
    float ANGLE_THRESHOLD = PConstants.PI / 4;
    PVector normal;
    PVector direction = pvector.set(dx, dy);
    boolean invertedNormal = false;
    // getContacts() returns a copy of the contact list, as some elements might be removed at
    // runtime.
    for (JContact contact : getContacts()) {
      JObj thisObj = null;
      JObj otherObj = null;
      if (this == contact.getObj1()) {
        thisObj = contact.getObj1();
        otherObj = contact.getObj2();
      } else {
        thisObj = contact.getObj2();
        otherObj = contact.getObj1();
      }
      if (!thisObj.isSolid() || !otherObj.isSolid()) {
        continue;
      }

      if (filter != null && !filter.test(otherObj)) {
        continue;
      }

      // Zero vectors have no angle, so they are skipped.
      if (contact.getNormal().mag() > 0 && direction.mag() > 0) {
        if (contact.getObj1() == this) {
          invertedNormal = false;
          normal = contact.getNormal();
        } else {
          invertedNormal = true;
          // mult changes the shared normal, so it is flipped back after the angle is measured.
          normal = contact.getNormal().mult(-1);
        }
        float directionNormalAngleDifference = PVector.angleBetween(normal, direction);
        // restore the shared contact normal
        if (invertedNormal) {
          contact.getNormal().mult(-1);
        }
        if (directionNormalAngleDifference >= 0 && directionNormalAngleDifference < ANGLE_THRESHOLD) {
          if (onContactFound != null)
            onContactFound.accept(contact);
          return otherObj;
        }
      }
    }
    return null;
  }

  public final boolean containsPoint(float px, float py) {
    return bounds.contains(px, py);
  }

  private boolean intersects(JObj obj) {
    return Bounds.intersects(bounds, obj.bounds);
  }

  private boolean isCollisionDetectionAvailable() {
    return !isStatic() && getRoom() != null && isPhysicsUsed() && getRoom().isPhysicsUsed() && body != null;
  }

  private boolean isPhysicsAvailable() {
    return getRoom() != null && isPhysicsUsed() && getRoom().isPhysicsUsed() && body != null;
  }

  /** Return the nearest element of a array from this Obj */
  public final <E extends JObj> E getNearest(List<E> objs) {
    E result = null;
    float minDist = Float.MAX_VALUE;
    for (E obj : objs) {
      float dist = dist(obj);
      if (dist < minDist) {
        result = obj;
        minDist = dist;
      }
    }
    return result;
  }

  /**
   * Equivalent to room.getAll(predicate) then call getNearest(array<JObj>)
   */
  public final JObj getNearest(Predicate<? super JObj> filter) {
    if (getRoom() != null)
      return getNearest(getRoom().getAll(filter));
    return null;
  }

  /**
   * Equivalent to room.getAll() then call getNearest(array<JObj>)
   */
  public final JObj getNearest() {
    if (getRoom() != null)
      return getNearest(getRoom().getAll());
    return null;
  }

  /**
   * Equivalent to getNearest(room.getAll(Class<T>))
   */
  public final <E extends JObj> E getNearest(Class<E> objClass) {
    if (getRoom() != null)
      return getNearest(getRoom().getAll(objClass));
    return null;
  }
  // ---------------------- Physics Methods ----------------------------

  /**
   * Set Rimbalzo generalizzato
   */
  public final JObj setBounce(float newValue) {
    bounce = newValue;
    if (body == null)
      return this;
    body.setRestitution(bounce);
    return this;
  }

  /**
   * Get the generalize bounce <br>
   * <br>
   */
  public final float getBounce() {
    return bounce;
  }

  /**
   * Return the physics contact info for the objects passed, every object has a contact list with
   * others, this method extract the contact with other from the list.
   */
  public final JContact getContact(JObj other) {
    if (body == null)
      return null;
    List<JContact> contacts = getContacts(c -> c.contains(other));
    if (contacts.size() > 0)
      return contacts.get(0);
    return null;
  }

  /**
   * Get the subset of contacts for the obj from predicate
   * 
   * @param filter the arguments is the contact, return true if you can pass it
   */
  public final List<JContact> getContacts(Predicate<? super JContact> filter) {
    List<JContact> list = getContactsList();
    if (list != null)
      return list.stream().filter(filter).collect(Collectors.toList());
    return new ArrayList<>(0);
  }

  /**
   * Get a copy of the current contact list for the obj.
   */
  public final Collection<JContact> getContacts() {
    ArrayList<JContact> result = new ArrayList<>();
    Collection<JContact> contactsList = getContactsList();
    if (contactsList != null)
      result.addAll(contactsList);
    return result;
  }

  private final List<JContact> getContactsList() {
    // Inactive or bodyless objects keep the last cache, which may be null.
    if (!toBeUpdated() || body == null)
      return contactsCache;

    // A non empty cache is reused within the step; clearPhysicsCache empties it.
    if (!isContactsCacheEmpty())
      return contactsCache;
    if (contactsCache == null)
      contactsCache = new ArrayList<>();
    else
      contactsCache.clear();
    if (getRoom() != null)
      for (JContact contact : getRoom().world.getContacts()) {
        // Contacts with the mouse object never appear here.
        if (this == contact.getObj1() && !(contact.getObj2() instanceof JMouse)
          || this == contact.getObj2() && !(contact.getObj1() instanceof JMouse)) {
          contactsCache.add(contact);
        }
      }
    return contactsCache;
  }

  /**
   * Il returna il valore di X della collisione con altro obj. <br>
   * <br>
   * (Se l'obj passato invece non sta colliendo questo ritornera' -1
   *
   * @param obj
   */
  @Deprecated
  public final float getCollisionX(JObj obj) {
    Contact contact = getContact(obj);
    if (contact != null)
      return contact.getPosition().x;
    return -1;
  }

  /**
   * Return the collided Y axis coordinates on collision with the passed obj
   * <br><br>
   * (If the object isn't touching this function returns -1
   * @param obj
   * @return 
   */
  @Deprecated
  public final float getCollisionY(JObj obj) {
    Contact contact = getContact(obj);
    if (contact != null)
      return contact.getPosition().y;
    return -1;
  }

  /**
   * Il returna il valore della velocità del contatto con l'obj passato. <br>
   * <br>
   * (Se l'obj passato invece non sta colliendo questo ritornera' 0.0)
   *
   * @param obj
   */
  @Deprecated
  public final float getCollisionSpeed(JObj obj) {
    Contact contact = getContact(obj);
    if (contact != null)
      return contact.getSpeed().mag();
    return 0;
  }

  /**
   * Il returna il valore della velocità lungo x del contatto con l'obj passato, diviso per 60. <br>
   * <br>
   * (Se l'obj passato invece non sta colliendo questo ritornera' 0.0)
   *
   * @param obj
   */
  @Deprecated
  public final float getCollisionSpeedX(JObj obj) {
    Contact contact = getContact(obj);
    if (contact != null)
      return contact.getSpeed().x / FRAMERATE_REFERENCE;
    return 0;
  }

  /**
   * Il returna il valore della velocità lungo y del contatto con l'obj passato, diviso per 60. <br>
   * <br>
   * (Se l'obj passato invece non sta colliendo questo ritornera' 0.0)
   *
   * @param obj
   */
  @Deprecated
  public final float getCollisionSpeedY(JObj obj) {
    Contact contact = getContact(obj);
    if (contact != null)
      return contact.getSpeed().y / FRAMERATE_REFERENCE;
    return 0;
  }

  @Deprecated
  public final boolean isFalling() {
    Predicate<? super JObj> filter = obj -> obj.isSolid() && obj.isPhysicsUsed();
    boolean isFalling = getContacts(c -> {
      PVector relativeContactPosition = getRelativePoint(c.getPosition().x, c.getPosition().y, pvector);
      // A contact counts as ground only in the lower part of the object, in local coordinates.
      return filter.test(c.getObj2()) && relativeContactPosition.y >= getHeight() / 3.0f - 1;
    }).size() == 0;

    // Se non tocca nulla è in aria.
    boolean isInAir = getAllTouching(filter).size() == 0;
    return isInAir || isFalling;
  }
  
  private int groundedLastStepCount = -GROUNDED_STEP_DELAY;
  private JObj lastKnownGround = null;
  private Boolean isGroundedCache = null;
  private Boolean wasGroundedCache = null;
  private PVector lastGroundNormal = null;
  private Predicate<? super JObj> groundFilter;

  public final JObj setGroundFilter(Predicate<? super JObj> groundFilter) {
    this.groundFilter = groundFilter;
    return this;
  }

  public final boolean isGrounded() {

    if (isGroundedCache == null && isPhysics() && !isStatic() && isSolid()) {

      if (getRoom() == null)
        return false;

      int currentStepCount = getRoom().getStepCount();

      // Gravity direction decides what counts as ground; the callback stores the step and normal.
      getTouchingOnDirection(room.gravity.x, room.gravity.y, groundFilter, contact -> {
        JObj otherObj = contact.getOther(this);
        groundedLastStepCount = currentStepCount;
        lastKnownGround = otherObj;
        // The normal points from this object towards the ground, whichever object comes first.
        lastGroundNormal = new PVector(contact.getNormal().x, contact.getNormal().y)
            .mult(contact.getObj1() == this ? 1 : -1);
      });

      // the object stays grounded for a few steps after the last ground contact
      int groundedStepCount = currentStepCount - groundedLastStepCount;
      // The object stays grounded for GROUNDED_STEP_DELAY steps after the last contact, so small
      // bounces do not reset it.
      boolean groundedExpired = groundedStepCount >= GROUNDED_STEP_DELAY;

      if (!groundedExpired) {
        isGroundedCache = true;
      } else {
        isGroundedCache = false;
      }
      return isGroundedCache;
    }
    // Objects that cannot be grounded always return false.
    return isGroundedCache == null ? false : isGroundedCache;
  }
  
  public final boolean wasGrounded() {
    if (wasGroundedCache != null) {
      return wasGroundedCache;
    }
    // With no earlier value this stores the current state and reports true.
    isGroundedCache = isGrounded();
    return true;
  }

  public final JObj getGround() {
    if (isGrounded()) {
      return lastKnownGround;
    }
    return Selvoza.getDefaultObj();
  }
  
  public final PVector getGroundNormal() {
    if (isGrounded()) {
      return lastGroundNormal;
    }
    return new PVector(0, 0);
  }

  /**
   * Set the force applied to the entity.
   */
  public final JObj setForce(PVector force) {
    return setForce(force.x, force.y);
  }

  /**
   * Set the force applied to the entity along x.
   */
  public final JObj setForceX(float newForce) {
    return setForce(newForce, 0);
  }

  /**
   * Set the force applied to the entity along y.
   */
  public final JObj setForceY(float newForce) {
    return setForce(0, newForce);
  }

  private static final float FORCE_SCALE = 6;
  int angleDir;

  public final JObj setForce(float forceX, float forceY, float relativeX, float relativeY) {
    if (!toBeUpdated() || body == null) {
      return this;
    }
    // Forces are scaled by FORCE_SCALE to suit the physics units.
    body.applyForce(forceX * FORCE_SCALE, forceY * FORCE_SCALE, relativeX, relativeY);
    return this;
  }

  public final JObj setForce(float forceX, float forceY) {
    return setForce(forceX, forceY, 0, 0);
  }

  /**
   * Set the force towards the obj (same function of <b>setAttraction</b>)
   * @param value
   * @param obj
   */
  public final JObj setForce(float value, JObj obj) {
    setForce(value, obj.getX(), obj.getY());
    return this;
  }

  /** Rendi oggetto immobile, senza fisica ed immovibile da altri obj fisici */
  public final JObj setStatic(boolean newStatic) {
    // A corpse is always static.
    if (isCorpse()) {
      newStatic = true;
    }
    isStatic = newStatic;
    if (body != null)
      body.setStatic(isStatic);
    // The current position is saved into the stored position, so a static switch does not snap to
    // an old value.
    position.x = getX();
    position.y = getY();
    return this;
  }

  /**
   * Set the force along the current angle of the Obj.
   */
  public final void setForce(float force) {
    setForceFromAngle(force, getAngle());
  }

  /**
   * Apply a force expressed relative to the Obj orientation.
   */
  public final void setRelativeForce(float forceX, float forceY) {
    PVector point = getAbsolutePoint(forceX, forceY, pvector);
    // The magnitude is the length of (forceX, forceY), sent towards the rotated point.
    float mag = PApplet.sqrt(PApplet.sq(forceX) + PApplet.sq(forceY));
    setForce(mag, point.x, point.y);
  }

  public final void setForceFromAngle(float force, float angle) {
    setForce(force, getX() + (force * PApplet.cos(angle)), getY() + (force * PApplet.sin(angle)));
  }

  /**
   * Return the magnitude of the force applied to the Obj.
   */
  @Deprecated
  public final float getForce() {
    return jvector.set(getForceX(), getForceY()).mag();
  }

  /**
   * Return the x vector of the applied force
   */
  @Deprecated
  public final float getForceX() {
    if (body == null) {
      return 0;
    }
    return body.getForceX();
  }

  /**
   * Return the y vector of the applied force
   */
  @Deprecated
  public final float getForceY() {
    if (body == null) {
      return 0;
    }
    return body.getForceY();
  }

  /**
   * Set linear friction
   *
   * @param newFriction
   * @return jobj
   */
  public final JObj setFriction(float newFriction) {
    friction = newFriction;
    if (body == null)
      return this;
    body.setDamping(newFriction);
    return this;
  }

  @Deprecated
  public final JObj setRotationFriction(float newFriction) {
    return setAngularFriction(newFriction);
  }

  /**
   * Set rotational friction of the physics body
   *
   * @param newFriction
   * @return jobj
   * @default 1
   * @webref JObj.JObjMethods
   */
  public final JObj setAngularFriction(float newFriction) {
    angularFriction = newFriction;
    if (body == null)
      return this;
    body.setAngularDamping(newFriction);
    return this;
  }

  /**
   * Set surface friction of the physics body
   *
   * @param newFriction
   * @return jobj
   * @default 1
   * @webref JObj.JObjMethods
   */
  public final JObj setSurfaceFriction(float newFriction) {
    surfaceFriction = newFriction;
    if (body == null)
      return this;
    body.setFriction(newFriction);
    return this;
  }

  /**
   * Returns surface friction
   *
   */
  public final float getSurfaceFriction() {
    return surfaceFriction;
  }

  /**
   * Returns linear friction
   *
   */
  public final float getFriction() {
    return friction;
  }

  /**
   * Returns rotational friction
   *
   */
  @Deprecated
  public final float getRotationFriction() {
    return angularFriction;
  }

  /**
   * Return rotational friction
   *
   * @return
   * @webref JObj.JObjMethods
   */
  public final float getAngularFriction() {
    return angularFriction;
  }

  /**
   * Set the force value and direction point (same function of <b>setForce</b>)
   *
   * @param value
   * @param x
   * @param y
   */
  public final void setAttraction(float value, float x, float y) {
    setForce(value, x, y);
  }

  /**
   * Set the force value towards an obj (same function of <b>setForce</b>)
   *
   * @param value
   * @param obj
   */
  public final void setAttraction(float value, JObj obj) {
    setAttraction(value, obj.getX(), obj.getY());
  }

  /**
   * Set a default force towards an obj
   *
   * @param obj
   */
  public final void setAttraction(JObj obj) {
    setAttraction(obj.getX(), obj.getY());
  }

  /**
   * Set a default force towards the point (x, y)
   *
   * @param x
   * @param y
   */
  public final void setAttraction(float x, float y) {
    setAttraction(0.65f, x, y);
  }

  /**
   * Set a force towards the x coordinate, retaining the current y
   *
   * @param value force value
   * @param x direction point
   */
  @Deprecated
  public final void setAttractionX(float value, float x) {
    setForce(value, x, getY());
  }

  /**
   * Set the directio of the X attraction to a obj( can be negative too )
   *
   * @param value or direction to the obj, if is negative so is the opposite
   */
  @Deprecated
  public final void setAttractionX(float value, JObj obj) {
    setForce(value, obj.getX(), getY());
  }

  /**
   * Set a force towards the y coordinate, retaining the current x
   *
   * @param value force value
   * @param y direction point
   */
  @Deprecated
  public final void setAttractionY(float value, float y) {
    setForce(value, getX(), y);
  }

  /**
   * Set the directio of the Y attraction to a obj( can be negative too )
   *
   * @param value or direction to the obj, if is negative so is the opposite
   */
  @Deprecated
  public final void setAttractionY(float value, JObj obj) {
    setForce(value, getX(), obj.getY());
  }

  /**
   * Set X speed to newSpeed arg.
   *
   * @param newSpeed
   * @return the JObj
   */
  public final JObj setSpeedX(float newSpeed) {
    return setSpeed(newSpeed, getSpeedY());
  }

  /**
   * Set Y speed to newSpeed arg.
   *
   * @param newSpeed
   * @return the JObj
   */
  public final JObj setSpeedY(float newSpeed) {
    return setSpeed(getSpeedX(), newSpeed);
  }
  
  /**
   * Set the velocity of this object.
   * @return
   */
  public final JObj setSpeed(float speedX, float speedY) {
    speed.x = speedX;
    speed.y = speedY;
    if (isPhysicsUsed() && body != null)
      body.setVelocity(speed.x * FRAMERATE_REFERENCE, speed.y * FRAMERATE_REFERENCE);
    return this;
  }

  public final JObj addSpeed(float x, float y) {
    return setSpeed(getSpeedX() + x, getSpeedY() + y);
  }

  /**
   * Return speed X of the obj.
   */
  public final float getSpeedX() {
    if (isCorpse())
      return 0;
    if (!isCollisionDetectionAvailable()) {
      return speed.x;
    }
    return body.getVelocityX()/FRAMERATE_REFERENCE;
  }

  /**
   * Return speed Y of the obj
   *
   * @return speed Y of the obj
   */
  public final float getSpeedY() {
    if (isCorpse())
      return 0;
    if (!isCollisionDetectionAvailable()) {
      return speed.y;
    }
    return body.getVelocityY()/FRAMERATE_REFERENCE;
  }

  /**
   * Set the current velocity of this object.
   * @return
   */
  public final JObj setSpeed(PVector speed) {
    return setSpeed(speed.x, speed.y);
  }

  public final void setSpeedAround(float newSpeed, float x, float y) {
    PVector point = rotatePoint(getX(), getY(), newSpeed / 100.0f, x, y);
    move(point.x, point.y);
  }

  /**
   * Imposta il modulo della velocita' attuale dell'JObj, mantenendo la direzione attuale.
   *
   * @param speed il nuovo modulo della velocita'.
   */
  public final JObj setSpeed(float speed) {
    JVector newSpeed = JVector.fromAngle(getSpeedAngle());
    newSpeed.setMag(speed);
    return setSpeed(newSpeed.x, newSpeed.y);
  }

  /**
   * Set velocity magnitude
   *
   * @param magnitude The magnitude
   */
  public final void setSpeedMagnitude(float magnitude) {
    setSpeedFromAngle(magnitude, getSpeedAngle());
  }

  /**
   * Set the speed value towards an obj
   *
   * @param value
   * @param obj
   */
  public final void setSpeed(float value, JObj obj) {
    setSpeed(value, obj.getX(), obj.getY());
  }

  private final ArrayList<JObj> getRawTouchingList() {
    // Outside simulation the last list is kept, so queries during paused frames return the same
    // result.
    if (!toBeUpdated() || (getRoom() != null && !getRoom().isSimulating()))
      return touchingCache;
    if (!isTouchingCacheEmpty()) {
      return touchingCache;
    }
    if (isPhysicsAvailable() && !isBlob()) {
      try {
        // add all objs it's touching
        Collection<JContact> contacts = getRoom().world.getContacts();
        for (Contact contact : contacts) {
          JObj obj = null;
          if (this == contact.getObj1()) {
            obj = contact.getObj2();
          } else if (this == contact.getObj2()) {
            obj = contact.getObj1();
          }
          // Silent objects and the mouse object never appear, and duplicates are skipped.
          if (obj != null && !obj.isSilent() && !(obj instanceof JMouse) && !touchingCache.contains(obj)) {
            touchingCache.add(obj);
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // add objs that are not physics
      getRoom().forEachNotPhysics(obj -> {
        if (obj != this && !obj.isSilent() && intersects(obj)) {
          touchingCache.add(obj);
        }
      });
      // if this obj is static add also the intersecting static objects
      if (isStatic()) {
        getRoom().forEachStatic(obj -> {
          if (obj != this && !obj.isSilent() && intersects(obj)) {
            touchingCache.add(obj);
          }
        });
      }
    }
    else {
      // Without physics a new list replaces the cache and every active object is tested by bounds.
      touchingCache = new ArrayList<JObj>(0);
      if (getRoom() != null) {
        for (JObj obj : getRoom().getAll()) {
          if (obj != null && obj != this && obj.toBeUpdated() && !obj.isSilent()) {
            if (intersects(obj)) {
              touchingCache.add(obj);
            }
          }
        }
      }
    }
    return touchingCache;
  }

  /**
   * Ritorna "true" se questo JObj sta toccando un'altro JObj che soddisfa il predicato.
   */
  public final boolean isTouching(Predicate<? super JObj> filter) {
    return getTouchingList(filter).size() > 0;
  }

  /** Return true if the point (x,y) overlaps the JObj */
  public final boolean isTouching(float x, float y) {
    if (isPhysicsAvailable() && !isBlob()) {
      return body.testPoint(x, y);
    } else {
      return containsPoint(x, y);
    }
  }

  /**
   * Imposta la velocita' dell'JObj con il modulo speed e la direzione angle in radianti.
   */
  public final JObj setSpeedFromAngle(float speed, float angle) {
    JVector newSpeed = JVector.fromAngle(angle);
    newSpeed.setMag(speed);
    return setSpeed(newSpeed.x, newSpeed.y);
  }

  /**
   * Set the angular speed of the Obj
   *
   * @param speed
   */
  public final void setAngularSpeed(float speed) {
    // With a body the speed goes to the physics engine; otherwise it starts a manual rotation.
    if (isCollisionDetectionAvailable()) {
      body.setAngularVelocity(speed);
    } else {
      startRotate(speed);
    }
    angularSpeed = speed;
  }

  /**
   * Return global velocity of the obj
   */
  public final float getSpeed() {
    return (float) Math.sqrt(getSpeedX() * getSpeedX() + getSpeedY() * getSpeedY());
  }

  /**
   * Return speed vector of the Obj.
   */
  public final PVector getSpeedVector() {
    return new PVector(getSpeedX(), getSpeedY());
  }

  /**
   * Set an angle to the speed vector, pivoting on the origin of the JObj
   *
   * @param angle
   * @return
   */
  public final JObj setSpeedAngle(float angle) {
    JVector newSpeed = JVector.fromAngle(angle, jvector);
    newSpeed.setMag(getSpeed());
    setSpeed(newSpeed.x, newSpeed.y);
    return this;
  }

  /**
   * Return the angle of the speed vector, getting the angle of this function and calling
   * setSpeedAngle will result on the same angle
   *
   * @return the angle of the speed vector
   */
  public final float getSpeedAngle() {
    jvector.set(getSpeedX(), getSpeedY());
    return jvector.heading();
  }

  /**
   * Return the PVector component of angle. You can multiply by distance to obtain a final position
   * to points
   *
   * @return PVector component of angle
   */
  public final PVector getDirectionVector() {
    return PVector.fromAngle(getAngle()).setMag(1);
  }

  private final void moving() {
    if (isFollowing)
      followFunction();
    if (isMoving)
      moveFunction();
    if (isRotating)
      rotateFunction();
  }

  private static final float angleBet(float angle1, float angle2) {
    JVector angleV = JVector.fromAngle(angle1);
    JVector targetV = JVector.fromAngle(angle2);
    return JVector.angleBetween(targetV, angleV);
  }

  private float angleToRotate = 0.0f;
  private float startingAngle = 0.0f;
  private float angleRotated = 0.0f;
  private float lastAngleIncrement = 0.0f;

  /**
   * Rotate for a amount of radians
   * @param angleToRotate
   * @param speed
   */
  public final void rotateFor(float angleToRotate, float speed) {
    isRotating = true;
    this.angleToRotate = angleToRotate;
    startingAngle = getAngle();
    rotateConst = speed;
    angleRotated = 0;
    angleDir = 1;
  }

  private final void rotateFunction() {

    // ROTATE UNTIL
    if ((angleToRotate != 0 && !(Math.abs(angleRotated + lastAngleIncrement / 35.0f) < Math.abs(angleToRotate)))
      || (angleToRotate == 0 && targetAngle != 100 && !(angleBet(getAngle(), targetAngle) >= 2 * rotateConst / 100.0f))) {
      stopRotateTo();
      setAngle(targetAngle);
      if (angleToRotate != 0) {
        setAngle(startingAngle + angleToRotate);
      }
    }
    // ROTATE ON PHYSIC ENGINE
    else if (isCollisionDetectionAvailable()) {
       float incremento = angleDir * rotateConst;
       // With physics the rotated amount is read from the body angle, not added up.
       angleRotated = getAngle() - startingAngle;
       setAngularSpeed(incremento);
       lastAngleIncrement = incremento;
    }
    // ROTATE MANUALLY
    else {
      angle = getAngle();
      // The manual rotation step is speed / 100 radians per step.
      float incremento = angleDir * rotateConst / 100.0f;
      angleRotated += incremento;
      setAngle(angle = angle + incremento);
      lastAngleIncrement = incremento;
    }
  }

  private final void setAngleDir() {
    float angleDifference = (getConventionalAngle(targetAngle - getAngle()));
    angleDir = angleDifference >= 0 ? 1 : -1;
  }

  public static final float getConventionalAngle(float angle) {
    // atan2(sin, cos) wraps any angle into (-π, π]; for example 3π/2 gives -π/2.
    return (float) Math.atan2((float) Math.sin(angle), (float) Math.cos(angle));
  }

  public static final float getPositiveAngle(float angle) {
    // Angles in [0, 2π] are kept; others wrap. A negative angle ends in (π, 2π), but a wrapped
    // positive one can go above 2π.
    if (angle < 0 || angle > PConstants.TWO_PI) {
      angle = getConventionalAngle(angle);
      angle = PConstants.TWO_PI + angle;
    }
    return angle;
  }

  private final void moveFunction() {
    setSpeed(moveToIgnoreX ? getSpeedX() : (targetX - getX()), moveToIgnoreY ? getSpeedY() : (targetY - getY()));
    float dist = PApplet.dist(moveToIgnoreX ? 0 : getX(), moveToIgnoreY ? 0 : getY(), moveToIgnoreX ? 0 : targetX,
        moveToIgnoreY ? 0 : targetY);
    float damping = 0;
    if (moveToStartDist != 0) {
      // The speed factor falls linearly from 1 at the start to 0.6 at the target.
      damping = PApplet.map(dist, moveToStartDist, 0, 1, 0.6f);
    }
    setSpeedMagnitude(moveConst * damping);
    // Stops once the next step would reach or pass the target, then snaps to it.
    if (dist < mapOverFrequency(getSpeed(), getRoom())) {
      stopMoveTo();
      setSpeed(!moveToIgnoreX ? 0 : getSpeedX(), !moveToIgnoreY ? 0 : getSpeedY());
      if (!moveToIgnoreX) {
        setX(targetX);
      }
      if (!moveToIgnoreY) {
        setY(targetY);
      }
    }
  }

  private final void followFunction() {
    if (!isCollisionDetectionAvailable()) {
      moveTo(targetX, targetY, followConst);
      return;
    }

    if (getX() == targetX && getY() == targetY)
      stopFollowing();
    // Force grows with distance: at 5000 pixels it equals followConst.
    float force = followConst * PApplet.dist(getX(), getY(), targetX, targetY) / 5000.0f;
    if (force <= followConst) {
      setForce(force, targetX, targetY);
    } else
      setForce(followConst, targetX, targetY);
    // This second setForce adds the unclamped force after the branch above.
    setForce(force, targetX, targetY);
    rotateTo(targetX, targetY, getSpeed());
  }

  /**
   * Move obj
   *
   * @param x X position obj x
   * @param y Y position obj x
   */
  public final JObj moveTo(float x, float y) {
    return moveTo(x, y, 6);
  }

  /**
   * Move obj with the given speed
   *
   * @param x X position obj x
   * @param y Y position obj x
   */
  public final JObj moveTo(float x, float y, float speed) {
    internalMoveTo(x, y, speed);
    return this;
  }

  private final void internalMoveTo(float x, float y, float speed) {
    moveConst = speed;
    targetX = x;
    targetY = y;
    // The start distance is saved so moveFunction can ease the speed.
    moveToStartDist = PApplet.dist(getX(), getY(), targetX, targetY);
    isMoving = true;
  }

  private boolean moveToIgnoreX = false;
  private boolean moveToIgnoreY = false;

  private static final float gConst = 0.033322226f;

  /**
   * Move obj towards x (y target is 0)
   *
   * @param x X position obj x
   */
  @Deprecated
  public final void moveToX(float x, float speed) {
    moveTo(x, 0, speed);
  }

  /**
   * Move obj towards y (x target is 0)
   *
   * @param y Y position obj x
   */
  @Deprecated
  public final void moveToY(float y, float speed) {
    moveTo(0, y, speed);
  }

  public final void moveTo(JObj obj, float value) {
    moveTo(obj.getX(), obj.getY(), value);
  }

  /**
   * Move obj
   *
   * @param obj Obj d
   */

  public final void moveTo(JObj obj) {
    moveTo(obj.getX(), obj.getY());
  }

  /**
   * Follow obj
   *
   * @param obj
   */
  public final void follow(JObj obj) {
    follow(obj.getX(), obj.getY());
  }

  public final void follow(JObj obj, float value) {
    follow(obj.getX(), obj.getY(), value);
  }

  /**
   * Follow the point (x, y), the constant <b>followConst</b> set by value regulates the strength
   * of the following
   *
   * @param x X position obj x
   * @param y Y position obj x
   */
  public final void follow(float x, float y, float value) {
    targetX = x;
    targetY = y;
    followConst = value;
    isFollowing = true;
  }

  /**
   * Follow the point (x, y) with a default <b>followConst</b>
   *
   * @param x X position obj x
   * @param y Y position obj x
   */
  public final void follow(float x, float y) {
    follow(x, y, 2);
  }

  /**
   * Start indefinitely rotation
   */
  public final void startRotate() {
    isRotating = true;
    rotateConst = 1;
    targetAngle = 100;
    angleDir = 1;
  }

  public final void startRotate(float speed) {
    // A speed of 0 stops the rotation instead of starting an endless one.
    if (speed == 0) {
      stopRotateTo();
      return;
    }
    isRotating = true;
    rotateConst = speed;
    targetAngle = 100;
    angleDir = 1;
  }

  public final void rotateTo(float angle) {
    rotateTo(angle, 1);
  }

  /**
   * Rotate to one specified angle
   *
   * @param angle Angle in radians
   * @param speed Rotation speed
   */
  public final void rotateTo(float angle, float speed) {
    isRotating = true;
    // The target is wrapped so the direction check compares angles in the same range.
    targetAngle = getConventionalAngle(angle);
    rotateConst = speed;
    setAngleDir();
  }

  /**
   * Rotate towards the specified obj
   *
   * @param obj   Obj target of rotation
   * @param speed Rotation speed
   */
  public final void rotateTo(JObj obj, float speed) {
    rotateTo(obj.getX(), obj.getY(), speed);
  }

  /**
   * Rotate towards the specified obj
   *
   * @param obj Obj target of rotation
   */
  public final void rotateTo(JObj obj) {
    rotateTo(obj.getX(), obj.getY());
  }

  /**
   * Return true if this JObj is touching obj
   */
  public final boolean isTouching(JObj obj) {

    // Objects in different rooms, or a room that is not simulating, are never touching.
    if (obj == null || getRoom() != null && !getRoom().isSimulating() || getRoom() != obj.getRoom())
      return false;

    if (!toBeUpdated() || !obj.toBeUpdated()) {
      return false;
    }
    // Without physics on both, or with both static, the test is bounds overlap.
    if ((!isPhysicsAvailable() || !obj.isPhysicsAvailable()) || isStatic() && obj.isStatic()) {
      return intersects(obj);
    }
    return getTouchingList(null).contains(obj);
  }

  /**
   * Stop moving
   */
  public final void stopMoveTo() {
    isMoving = false;
    if (!isCollisionDetectionAvailable()) {
      setSpeed(!moveToIgnoreX ? 0 : getSpeedX(), !moveToIgnoreY ? 0 : getSpeedY());
    }
  }

  /**
   * Stop following
   */
  public final void stopFollowing() {
    isFollowing = false;
  }

  /**
   * Stop the rotation
   */
  @Deprecated
  public final void stopRotate() {
    body.setAngularVelocity(0);
    isRotating = false;
  }

  public final void stopRotateTo() {
    isRotating = false;
    if (isCollisionDetectionAvailable()) {
      setAngularSpeed(0);
    }
    angularSpeed = 0;
  }

  /** Stop all moves. (Move rotate & follow) */
  public final void stopMoves() {
    stopMoveTo();
    stopFollowing();
    stopRotateTo();
    setSpeed(0, 0);
  }

  /** Return true if the Obj is moving */
  public final boolean isMoving() {
    return isMoving;
  }

  /** Return true if the Obj is rotating */
  public final boolean isRotating() {
    return isRotating;
  }

  public final float getAngularSpeed() {
    if (isCollisionDetectionAvailable())
      return body.getAngularVelocity();
    return angularSpeed;
  }

  /** Return true if the Obj is following */
  public final boolean isFollowing() {
    return isFollowing;
  }

  /**
   * Set a gravity vector for this object, stored as the difference from the room gravity
   */
  public final void setGravity(float x, float y) {
    // The value is stored relative to the room gravity.
    gravity.set(x - room.getGravityX(), y - room.getGravityY());
  }

  public final void setGravity(float newGravity) {
    setGravity(0, newGravity);
  }

  public final void setGravityAngle(float angle) {
    gravity.rotate(angle);
  }

  public final float getGravityAngle() {
    return gravity.heading();
  }

  public final float getGravity() {
    return gravity.mag();
  }

  /** Return gravity X value */
  public final float getGravityX() {
    return gravity.x;
  }

  /** Return gravity Y value */
  public final float getGravityY() {
    return gravity.y;
  }

  /**
   * SetForce to a point( direction and Direction Point )
   * @param newForce
   * @param dirX
   * @param dirY
   */
  public final JObj setForce(float newForce, float dirX, float dirY) {
    float ang = angleFromPoint(dirX, dirY);
    JVector.fromAngle(ang, jvector);
    jvector.setMag(newForce);
    this.setForce(jvector.x, jvector.y);
    return this;
  }
  
  /**
   * SetSpeed to a point( direction and Direction Point )
   * @param newSpeed
   * @param dirX
   * @param dirY
   */
  public final JObj setSpeed(float newSpeed, float dirX, float dirY) {
    float ang = angleFromPoint(dirX, dirY);
    JVector.fromAngle(ang, jvector);
    jvector.setMag(newSpeed);
    return setSpeed(jvector.x, jvector.y);
  }

  final void addBody() {
    getRoom().addBody(this);
  }

  final void removeBody() {
    // Only a body that is in a world is removed, so calling this twice does nothing.
    if (body != null && body.getWorld() != null) {
      body.getWorld().getRoom().removeBody(this);
    }
  }

  /**
   * Obtain the distance of the current Obj from a JObj
   *
   * @param obj The targered obj
   */
  public final float dist(JObj obj) {
    if (obj == null)
      return Float.POSITIVE_INFINITY;
    return PApplet.dist(getX(), getY(), obj.getX(), obj.getY());
  }

  /**
   * Obtain the distance of the current Obj from a JObj
   *
   * @param objId The targered obj
   */
  public final float dist(String objId) {
    return dist(getRoom().getObj(objId));
  }

  /**
   * Obtain the distance of the current Obj from an x y point
   *
   * @param x The X position
   * @param y The Y position
   */
  public final float dist(float x, float y) {
    return PApplet.dist(getX(), getY(), x, y);
  }

  /** Return true if val is between low and high */
  public static final boolean range(float val, float low, float high) {
    // The bounds may be given in either order.
    if (low < high)
      return val >= low && val <= high;
    else
      return val >= high && val <= low;
  }

  /**
   * Set a speed expressed relative to the Obj orientation
   */
  public final JObj setRelativeSpeed(float speedX, float speedY) {
    PVector point = getAbsolutePoint(speedX, speedY, pvector);
    float mag = PApplet.sqrt(PApplet.sq(speedX) + PApplet.sq(speedY));
    return setSpeed(mag, point.x, point.y);
  }

  /**
   * Return the speed Vector relative to the Obj angle translation
   *
   * @return PVector to the speed relative to the obj angle
   */
  public final PVector getRelativeSpeed() {
    // The speed is a direction, so it is turned from the object's position.
    PVector point = getRelativePoint(getX() + getSpeedX(), getY() + getSpeedY(), pvector);
    return point.copy();
  }

  /**
   * Rotate towards the specified x-y coordinates
   *
   * @param x the coordinate position
   * @param y the coordinate position
   */
  public final void rotateTo(float x, float y, float speed) {
    rotateTo(angleFromPoint(getX(), getY(), x, y), speed);
  }

  /**Reset the gravitational forces */
  public final JObj resetGravity() {
    gravity.set(0, 0, 0);
    return this;
  }

  private final void handleGravity() {
    if (!toBeUpdated())
      return;
    if (gravity.x != 0 || gravity.y != 0) {
      // Gravity is turned into a force proportional to mass.
      setForce(gravity.x * gConst * getMass(), gravity.y * gConst * getMass());
    }
  }

  /**
   * Rotate a point by angle around the origin.
   *
   * @param x     Coordinata X
   * @param y     Coordinata Y
   * @param angle The rotation angle
   * @return a new {@link PVector}
   */
  public static final PVector rotatePoint(float x, float y, float angle) {
    return rotatePoint(x, y, angle, 0, 0);
  }

  /**
   * Rotate a point by angle around the point (ax, ay).
   *
   * @param x     Coordinata X
   * @param y     Coordinata Y
   * @param angle The rotation angle
   * @return a new {@link PVector}
   */
  public static final PVector rotatePoint(float x, float y, float angle, float ax, float ay) {

    x -= ax;
    y -= ay;

    float sin = PApplet.sin(angle);
    float cos = PApplet.cos(angle);
    return new PVector((x * cos) - (y * sin) + ax, (y * cos) + (x * sin) + ay);
  }

  public static final PVector rotatePoint(PVector source, float angle, float ax, float ay) {
    if (source == null)
      return null;

    source.x -= ax;
    source.y -= ay;

    float sin = PApplet.sin(angle);
    float cos = PApplet.cos(angle);
    return source.set((source.x * cos) - (source.y * sin) + ax,
        (source.y * cos) + (source.x * sin) + ay);
  }

  /**
   * Rotate the point (x, y) by this Obj's angle around this Obj's position
   *
   * @return a new {@link PVector}
   */
  public final PVector rotatePointObj(float x, float y) {
    return rotatePoint(x, y, angle, getX(), getY());
  }


  /**
   * Set the path to follow and enable it
   *
   * @param path The path to follow
   */
  public final JObj setPath(JPath path) {
    this.path = path;
    enablePath();
    return this;
  }

  /**
   * Set the speed of the movement around the path.
   *
   * @param pathSpeed
   */
  public final void setPathSpeed(float pathSpeed) {
    this.pathSpeed = pathSpeed;
  }

  /** Retarget the path to the first vertex */
  public final void resetPath() {
    vertexCounter = 0;
  }

  /**
   * Enable the path to follow
   */
  public final void enablePath() {
    onPath = true;
  }

  /** Disable the path to follow */
  public final void disablePath() {
    onPath = false;
    if (!isCollisionDetectionAvailable()) {
      setSpeed(0);
    }
  }

  /** If path is enabled return true */
  public final boolean isOnPath() {
    return onPath;
  }

  /**
   * Return the path speed
   */
  public final float getPathSpeed() {
    return pathSpeed;
  }

  /**
   * Get next path vertex
   */
  public final PVector getNextPathVertex() {
    return getPath().getVertex(getPathIndex());
  }

  /**
   * Get current path element
   */
  public final JPath getPath() {
    return path;
  }

  /** Restore the original path */
  public final void removePath() {
    path = oPath;
  }

  private int vertexCounter;

  private final void pathManager() {
    if (onPath) {
      // parsePath returns the next vertex index, so the counter moves only when the path allows.
      vertexCounter = path.parsePath(this, vertexCounter);
    }
  }

  /**
   * @return The index of the next path vertex
   */
  public final int getPathIndex() {
    // Wraps to 0 after the last vertex; an empty path divides by zero.
    return (vertexCounter + 1) % getPath().getVertexCount();
  }

  /**
   * Equivalent to <code>
   * angleFromPoint(obj.getX(), obj.getY())
   * </code>
   */
  public final float angleFromObject(JObj obj) {
    if (obj == null) {
      return 0;
    }
    return angleFromPoint(obj.getX(), obj.getY());
  }

  /**
   * Equivalent to <code>
   * angleFromPoint(getX(), getY(), x, y);
   * </code>
   */
  public final float angleFromPoint(float x, float y) {
    return angleFromPoint(getX(), getY(), x, y);
  }

  private ArrayList<JPivot> pivots;

  private final JPivot findPivot(Object pivotId) {
    initPivot();
    for (JPivot pivot : pivots) {
      if (pivot.getId().equals(pivotId.toString())) {
        return pivot;
      }
    }
    return null;
  }

  /**
   * Return the current pivot X position
   *
   * @param pivotId Pivot id
   * @return Pivot position
   */
  public final float getPivotX(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.getNative().getAnchorX();
    }
    return -1;
  }

  /**
   * Return the current pivot Y position
   *
   * @param pivotId Pivot id
   * @return Pivot position
   */
  public final float getPivotY(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.getNative().getAnchorY();
    }
    return -1;
  }

  /**
   * Return the other Obj joined by the pivot
   *
   * @return Pivot Obj
   */
  public final JObj getPivotObj(Object pivotID) {
    JPivot p = findPivot(pivotID);
    if (p != null) {
      Body body = p.getNative().getBody2();
      // The pivot stores both bodies; the other one is returned.
      if (body == this.body) {
        body = p.getNative().getBody1();
      }
      return body.getObj();
    }
    return Selvoza.getDefaultObj();
  }

  /**
   * Return the angle of the direction from the origin point (ox, oy) to the point (x, y)
   *
   * @param ox origin point
   * @param oy origin point
   * @param x  extreme point
   * @param y  extreme point
   * @return return the angle
   */
  public float angleFromPoint(float ox, float oy, float x, float y) {
    // This equals the heading of (x - ox, y - oy) / 2, the direction from origin to point.
    jvector.set(x - (ox + x) / 2.0f, y - (oy + y) / 2.0f);
    return jvector.heading();
  }

  /**
   * Equivalent to {@link #angleFromPoint(float, float) angleFromPoint}
   */
  @Deprecated
  public final float angleFromXY(float x, float y) {
    return angleFromXY(getX(), getY(), x, y);
  }

  /**
   * Set the minimum angle of a pivot joint
   *
   * @param pivotId Pivot id
   * @param angle   Minimum angle
   */
  public final void setPivotMinAngle(Object pivotId, float angle) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      p.setMinAngle(angle);
      setPivotLimited(pivotId, true);
    }
  }

  /**
   * Set the rotation range of a pivot between 0 and angle
   *
   * @param pivotId Pivot id
   * @param angle   Limit angle of possible rotation
   */
  public final void setPivotAngle(Object pivotId, float angle) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      if (angle >= 0) {
        setPivotMaxAngle(pivotId, angle);
        setPivotMinAngle(pivotId, 0);
      } else {
        setPivotMinAngle(pivotId, angle);
        setPivotMaxAngle(pivotId, 0);
      }
    }
  }

  /**
   * Return the minimum angle of a pivot joint
   *
   * @param pivotId Pivot id
   */
  public final float getPivotMinAngle(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.getMinAngle();
    }
    return 0;
  }

  /**
   * Return the maximum angle of a pivot joint
   *
   * @param pivotId Pivot id
   */
  public final float getPivotMaxAngle(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.getMaxAngle();
    }
    return 0;
  }

  /** Limit the angle rotation of a pivot */
  public final void setPivotLimited(Object pivotId, boolean isLimited) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      p.setLimited(isLimited);
    }
  }

  /** Return the reaction strength of a pivot */
  public final float getPivotReaction(Object pivotId) {
    try {
      JPivot p = findPivot(pivotId);
      if (p == null) {
        return 0;
      }
      return jvector.set(p.getNative().getReactionForceX(),
          p.getNative().getReactionForceY()).mag() / 250;
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }

  /** Return true if the pivot is limited */
  public final boolean isPivotLimited(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.isLimited();
    }
    return false;
  }

  /**
   * Remove a pivot from world
   *
   * @param pivotID
   */
  public final void removePivot(String pivotID) {
    JPivot p = findPivot(pivotID);
    if (p != null) {
      try {
        // The pivot is also removed from the other object's list, so neither keeps a stale entry.
        getPivotObj(p).pivots.remove(p);
      } catch (Exception e) {
        e.printStackTrace();
      }
      p.getNative().removeFromWorld();
      pivots.remove(p);
    }
  }

  /** 
   * Remove all the pivots from the world
   */
  @Deprecated
  public final void clearPivot() {
    for (JPivot p : pivots) {
      p.getNative().removeFromWorld();
    }
    pivots.clear();
  }

  /**
   * Set the motor force of a pivot.
   *
   * @param   pivotId    Pivot id
   * @param   motorForce Motor force
   * @return  this JObj
   */
  public final JObj setPivotMotorForce(Object pivotId, float motorForce) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      p.setMotorForce(motorForce);
    }
    return this;
  }

  /**
   * Return the motor force of a pivot, 0 if the pivot does not exist
   *
   * @param pivotId Pivot id
   */
  public final float getPivotMotorForce(Object pivotId) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      return p.getMotorForce();
    }
    return 0;
  }

  /**
   * Return pivots ID array
   *
   * @return pivots ID array
   */
  public final ArrayList<JVar> getPivotsID() {
    ArrayList<JVar> result = new ArrayList<>();
    if (pivots == null) {
      return result;
    }
    for (JPivot p : pivots)
      result.add(p.getIdVar());
    return result;
  }

  /** Remove all pivots from the JObj */
  public final void clearPivots() {
    if (pivots != null) {
      for (JPivot p : pivots) {
        p.getNative().removeFromWorld();
      }
      pivots.clear();
    }
  }

  /**
   * Copy the current JObj into a new one with the same main properties, sprite, color, position
   * and room.
   *
   * @return A new obj with the same current properties of the current one
   */
  @Override
  public JObj copy() {
    // The default object is the fallback if cloning fails, and is then re-initialised.
    JObj clone = Selvoza.getDefaultObj();
    try {
      clone = (JObj) this.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    // initObj gives the clone new state, so it does not share caches, body or behaviours with the
    // original.
    clone.initObj(this.getWidth(), this.getHeight(), getRoom(), isPhysicsUsed);
    clone.setup();
    clone.set(get());
    // The outline is copied at the clone's size, so a polygon keeps its vertices.
    clone.setShape(shapeType, copyShape(shape), false);
    // Pivots are not copied; the clone starts unjoined.
    clone.pivots = null;
    if (this.sprite != null)
      clone.setSprite(super.copy());
    clone.setMass(this.getMass());
    clone.setAngle(this.angle);
    clone.setRotatable(this.isRotatable());
    clone.setSurfaceFriction(this.getSurfaceFriction());
    clone.setFriction(this.getFriction());
    clone.setRotationFriction(this.getRotationFriction());
    clone.setSurfaceFriction(this.getSurfaceFriction());
    clone.setBounce(this.getBounce());
    clone.setVisible(this.isVisible());
    clone.setGhost(this.isGhost());
    clone.setSolid(this.isSolid());
    clone.setSpeed(this.getSpeedX(), this.getSpeedY());
    clone.setMouseInteraction(isGrabbable);
    clone.setColor(this.getColor());
    clone.setActive(isActive());
    clone.move(getX(), getY());
    if (isCorpse()) {
      clone.kill();
    }
    return clone;
  }

  /**
   * Set the MouseInteraction state, same as JObject.properties(MOUSE_INTERACTION) or
   * properties(NOT_MOUSE_INTERACTION)
   *
   * @param newValue MOUSE_INTERACTION state
   */
  public final void setMouseInteraction(boolean newValue) {
    isGrabbable = newValue;
  }

  /**
   * Get the MouseInteraction state, same as JObject.hasProperty(MOUSE_INTERACTION)
   *
   * @return MOUSE_INTERACTION state
   */
  public final boolean getMouseInteraction() {
    return isGrabbable;
  }

  /**
   * Return true if this JObj is under the Mouse
   * @webref JObjMethods:JObjMethods
   * @return boolean if the mouse overlaps this object
   */
  public final boolean isUnderMouse() {
    if (isUnderMouseCache == null) {
      // Computed once per step and cached; clearPhysicsCache resets it.
      isUnderMouseCache = getRoom().isOnScreen() && isTouching(getRoom().mouseX, getRoom().mouseY) && isOnScreen();
    }
    return isUnderMouseCache;
  }
  /**
   * Return current Mouse
   * @webref JObjMethods:JObjMethods
   */
  public final JMouse getMouse() {
    if (getRoom() != null)
      return getRoom().getMouse();
    return null;
  }
  /**
   * Return true if the mouse is grabbing this object
   * @webref JObjMethods:JObjMethods
   */
  public final boolean isGrabbed() {
    return getMouse().getGrabbed() == this;
  }
  /**
   * Return a JCamera currently associated with this object by looking
   * up the current parent room camera
   * @return a JCamera currently associated with this object
   */
  public JCamera getCamera() {
    if (getRoom() != null)
      return getRoom().getCamera();
    return null;
  }

  private float autoRemoveInitTime = 0.0f;
  private float autoRemoveSeconds = 0.0f;
  private float autoRemoveProgress = 0.0f;
  private boolean autoRemoving;

  private Predicate<? super JObj> autoRemoveCondition;

  /**
   * Equivalent to {@link #angleFromPoint(float, float, float, float) angleFromPoint}
   */
  @Deprecated
  public float angleFromXY(float ox, float oy, float x, float y) {
    jvector.set(x - (ox + x) / 2.0f, y - (oy + y) / 2.0f);
    return jvector.heading();
  }

  private final void initPivot() {
    if (pivots == null) {
      pivots = new ArrayList<JPivot>();
    }
  }

  /**
   * Create a new joint between the two jobj
   * @param pivotId the ID of the joint
   * @param obj     the pivot obj
   * @param x       the X position of the joint
   * @param y       the Y position of the joint
   */
  public final void addPivot(Object pivotId, JObj obj, float x, float y) {
    if (body == null || obj.body == null || !obj.isPhysicsUsed() || !isPhysicsUsed()) {
      Selvoza.exception("Non si puo' creare un pivot per oggetti non fisici");
    }
    if (getRoom() != obj.getRoom()) {
      Selvoza.exception("Non si puo' creare un pivot per oggetti apparntenenti a stanze diverse!");
    }
    if (findPivot(pivotId) != null) {
      return;
    }
    JPivot p = new JPivot(pivotId, body, obj.body, x, y);
    pivots.add(p);
    obj.initPivot();
    obj.pivots.add(p);
    p.setLimited(false);
    // The joint enters the world only once the room has loaded.
    getRoom().asyncLoaded(() -> {
      p.getNative().addToWorld(getRoom().world);
    });
  }

  /**
   * Automatically remove the object when the condition is met
   * @webref JObj:JObjMethods
   * @param condition The condition to check, without arguments
   * @return the current object instance (this)
   */
  public final JObj autoRemove(BooleanSupplier condition) {
    return autoRemove(obj -> condition.getAsBoolean());
  }

  /**
   * Automatically remove the object when the condition is met
   * @webref JObj:JObjMethods
   * @param condition The condition to check, receiving this JObj
   * @return the current object instance (this)
   */
  public final JObj autoRemove(Predicate<? super JObj> condition) {
    autoRemoveCondition = condition;
    if (!autoRemoving) {
      startAutoRemove(0.0f);
    }
    return this;
  }

  private final void startAutoRemove(float seconds) {
    autoRemoving = true;
    autoRemoveSeconds = seconds;
    autoRemoveInitTime = getRoom() != null ? getRoom().getSimulatedTime() : 0;
  }

  final void updateAutoRemoveOnRoomChange() {
    float roomSimulatedTime = getRoom() != null ? getRoom().getSimulatedTime() : 0;
    // Time is kept as progress, so moving to another room does not skip or repeat time.
    autoRemoveInitTime = roomSimulatedTime - autoRemoveProgress;
  }

  private final JObj getPivotObj(JPivot p) {
    if (p != null) {
      Body body = p.getNative().getBody2();
      if (body == this.body) {
        body = p.getNative().getBody1();
      }
      return body.getObj();
    }
    return Selvoza.getDefaultObj();
  }

  @Deprecated
  public final JTimer getTimer() {
    return lifeTimer;
  }

  /**
   * Run the method after seconds specified in the JObj (this)
   * @param seconds seconds to run the method
   * @param function a Runnable
   * @return JObj (this)
   */
  public final JObj runLater(float seconds, Runnable function) {
    addTimedEvent(seconds, function);
    return this;
  }

  public final void setPivotMaxAngle(Object pivotId, float angle) {
    JPivot p = findPivot(pivotId);
    if (p != null) {
      p.setMaxAngle(angle);
      setPivotLimited(pivotId, true);
    }
  }

  /**
   * Remove the Obj from room after amount of seconds
   * @param seconds Interval of time to remove from room
   * @return JObj (this)
   */
  public final JObj autoRemove(float seconds) {
    autoRemoveCondition = null;
    // Zero or negative seconds removes the object at once.
    if (seconds <= 0.0f) {
      executeAutoRemove();
      return this;
    }
    if (!autoRemoving) {
      startAutoRemove(seconds);
    }
    return this;
  }

  private void executeAutoRemove() {
    stopAutoRemove();
    remove();
  }

  public void stopAutoRemove() {
    autoRemoveInitTime = 0;
    autoRemoveSeconds = 0;
    autoRemoveProgress = 0;
    autoRemoving = false;
  }

  final void handleAutoRemove() {
    if (autoRemoving) {
      // The room is read before the null check, so this needs a room.
      autoRemoveProgress = getRoom().getSimulatedTime() - autoRemoveInitTime;
      if (getRoom() != null && ((autoRemoveCondition == null && autoRemoveProgress >= autoRemoveSeconds) ||
        autoRemoveCondition != null && autoRemoveCondition.test(this))) {
        executeAutoRemove();
        autoRemoving = false;
      }
    }
  }

  final Controls controls = new Controls();
  boolean controlsPaused = false;

  /**
   * Add an event handler for the input controller
   * @param input A predefined controller input
   * @param handler The method to be invoked when the provided input is received
   * @return A self reference to this JObj
   */
  public final JObj addControl(Input input, ControlHandler handler) {
    controls.addControl(input, handler);
    return this;
  }

  /**
   * Add a loop event handler for the input controller only when the input controller
   * is running.
   * @param input A predefined controller input
   * @param handler The method to be invoked when the provided input is received
   * @return A self reference to this JObj
   */
  public final JObj addControlLoop(Input input, ControlHandler handler) {
    controls.addControlLoop(input, value -> {
      if (getRoom() != null && getRoom().isControllerRunning()) {
        handler.handle(value);
      }
    });
    return this;
  }

  /**
   * Add an event handler for the input controller
   * @param input A predefined controller input
   * @param handler The method to be invoked when the provided input is received
   * @return A self reference to this JObj
   */
  public final JObj addControl(Input input, Runnable handler) {
    controls.addControl(input, handler);
    return this;
  }

  /**
   * Add a loop event handler for the input controller only when the input controller is pressed.
   * @param input A predefined controller input
   * @param handler The method to be invoked when the provided input is received
   * @return A self reference to this JObj
   */
  public final JObj addControlLoop(Input input, Runnable handler) {
    controls.addControlLoop(input, value -> {
      // Runs only while the input is at its full pressed value.
      if (getRoom() != null && getRoom().isControllerRunning() && value == input.getValueMapper().map(1f)) {
        handler.run();
      }
    });
    return this;
  }

  /**
   * Clear the event handlers for the input controller
   * @return A self reference to this JObj
   */
  public final JObj clearControls() {
    controls.clear();
    return this;
  }

  /**
   * Pause the event handlers for the input controller
   * @return A self reference to this JObj
   */
  public final JObj pauseControls() {
    if (controlsPaused) {
      return this;
    }
    controls.pause();
    controlsPaused = true;
    return this;
  }

  /**
   * Resume the event handlers for the input controller
   * @return A self reference to this JObj
   */
  public final JObj resumeControls() {
    if (!controlsPaused) {
      return this;
    }
    controls.resume();
    controlsPaused = false;
    return this;
  }

  /**
   * Check if controls are currently paused
   * @return Returns true if the controls are currently paused, and false otherwise
   */
  public final boolean areControlsPaused() {
    return controlsPaused;
  }

  final void stateBackup() {
    // The current state is written into the fallback fields, so applyStateBackup can apply it to a
    // new body.
    position.set(getX(), getY());
    angle = getAngle();
    speed.set(getSpeedX(), getSpeedY());
    angularSpeed = getAngularSpeed();
  }

  final void applyStateBackup() {
    move(position.x, position.y);
    setAngle(angle);
    setSpeed(speed.x, speed.y);
    // Restoring a zero speed would stop a rotateTo or startRotate that is running.
    if (angularSpeed != 0)
      setAngularSpeed(angularSpeed);
    setBounce(getBounce());
    setStatic(isStatic());
    setSolid(isSolid());
    setRotatable(isRotatable());
    setFriction(getFriction());
    setSurfaceFriction(getSurfaceFriction());
    setAngularFriction(getAngularFriction());
    setMouseInteraction(getMouseInteraction());
  }

  private final void addTimedEvent(float seconds, Runnable function) {
    taskQueue.add(new JObjTimedEvent(this, seconds, function));
  }

  private boolean setupExecuted = false;
  private boolean killed = false;

  /**
   * Return if the object is a corpse, a corpse is an disabled object that is removed from simulation
   * and from room.
   * @return true if the obj is a corpse
   */
  public final boolean isCorpse() {
    return isCorpse;
  }

  final void kill() {
    // The object is switched off first, then removed, and only then marked as a corpse, because
    // the setters act differently on corpses.
    setStatic(true);
    setActive(false);
    setGhost(true);
    setPhysics(false);
    setMouseInteraction(false);
    remove();
    isCorpse = true;
    if (Selvoza.getTestRoom() != null) {
      addTo(Selvoza.getTestRoom());
      // The corpse is parked far outside the visible area.
      move(getParent().width * 4, getParent().height * 4);
    }
    set("Dead");
    killed = true;
  }

  private static float DEBUG_ALPHA = 150;

  @Deprecated
  public final void runLater(float seconds, String method, Object... params) {
    Selvoza.runLater(seconds, this, method, params);
  }

  final void handleEventLoop() {
    taskQueue.execute();
  }

  private void applyDebugStyle() {
    int strokeColor = 0xFF0000C8;
    int fillColor = 0xFF50C8FF;
    if (isStatic()) {
      strokeColor = 0xFFC80000;
      fillColor = 0xFFFF0A64;
    }
    if (!isPhysicsUsed()) {
      strokeColor = 0xFFC8C8C8;
      fillColor = 0xFFDDDDDD;
    }
    applyDebugStyle(getCanvas().color(strokeColor, DEBUG_ALPHA),
        getCanvas().color(fillColor, DEBUG_ALPHA));
  }

  private void applyDebugStyle(int strokeColor, int fillColor) {
    getCanvas().strokeWeight(2);
    getCanvas().stroke(strokeColor);
    getCanvas().fill(fillColor);
  }

  private void showDebugCollisionMask() {
    if (!isPhysicsUsed())
      return;
    JShape shape = this.shape;
    if (!isBlob()) {
      switch (getShapeType()) {
      case CIRCLE:
      case ELLIPSE:
        getCanvas().ellipse(0, 0, getWidth(), getHeight());
        break;
      case POLYGON:
        getCanvas().beginShape();
        for (int i = 0; i < shape.getVertexCount(); i++) {
          getCanvas().vertex(shape.getVertexX(i), shape.getVertexY(i));
        }
        getCanvas().endShape(PConstants.CLOSE);
        break;
      default:
        getCanvas().rect(0, 0, getWidth(), getHeight());
        break;
      }
    } else {
      Blob blob = (Blob) body;
      getCanvas().beginShape();
      for (int i = 0; i < blob.getVertexCount(); i++)
        getCanvas().vertex(blob.getVertexX(i), blob.getVertexY(i));
      getCanvas().endShape(PConstants.CLOSE);
    }
  }

  private void showDebugCenter() {
    getCanvas().strokeWeight(4);
    getCanvas().point(0, 0);
    getCanvas().strokeWeight(2);
    getCanvas().line(0, 0, getWidth() / 2.0f, 0);
    applyDebugStyle();
  }
  /**
   * Add a Task to the object's task queue.
   */
  public final void async(Task task) {
    taskQueue.add(task);
  }

  @Override
  public final PApplet getParent() {
    return room != null ? room.getParent() : Selvoza.getParent();
  }

  private void showDebugText() {
    String text = toString();
    if (!isUnderMouse() || text == null || text.equals("")) {
      return;
    }
    float tSize = 16;
    float GAP = 8;
    getCanvas().textSize(tSize);
    float ty = -(tSize / 2.0f) - getHeight() / 2.0f;
    float boxHeight = tSize + GAP;
    float boxWidth = getCanvas().textWidth(text) + 4;
    getCanvas().textAlign(PConstants.CENTER, PConstants.CENTER);
    getCanvas().fill(0xFF000000, 180);
    getCanvas().rectMode(PConstants.CENTER);
    getCanvas().noStroke();
    getCanvas().rect(0, ty + GAP, boxWidth, boxHeight);
    getCanvas().fill(0xFFFFFFFF, 120);
    getCanvas().text(text, 0, ty, boxWidth, boxHeight);
  }

  private boolean updatingOffscreen = true;

  /**
   * Ritorna se l'update del JObj puo' essere eseguito anche fuori schermo.
   */
  public final boolean isUpdatingOffscreen() {
    return updatingOffscreen;
  }

  /**
   * Set if the object has to be updated offscreen or not.
   *
   * @param updateOffScreen default true
   */
  public final void setUpdateOffscreen(boolean updateOffScreen) {
    updatingOffscreen = updateOffScreen;
  }

  /**
   * Ritorna se l'JObj e' abilitato per update e disegno.
   */
  @SelvozaInternalMember
  final boolean toBeUpdated() {
    // An object updates only when active, in a room, with a sketch, and on screen or allowed
    // offscreen.
    return isActive() && (isUpdatingOffscreen() || isOnScreen()) && getParent() != null && getRoom() != null;
  }

  private JObj parentObj;
  private float prevX;
  private float prevY;
  private float prevAngle;
  /**
   * Difference current X - previous X
   */
  private float deltaX;
  /**
   * Difference current Y - previous Y
   */
  private float deltaY;
  /**
   * Difference current angle - previous angle
   */
  private float deltaAngle;
  /**
   * Specify if current Jobj should follow another Jobj movements
   *
   * @param parentObj Is the object which current Jobj will be related to
   * @return JObj current object
   */
  public final JObj setParentObj(JObj parentObj) {
    this.parentObj = parentObj;
    return this;
  }

  /**
   * null if no parent present
   *
   * @return current Parent Jobj or null
   */
  public final JObj getParentObj() {
    return parentObj;
  }

  final void handleParentObj() {
    if (getParentObj() == null)
      return;
    boolean toBeComputed = toBeUpdated();
    // The parent's deltas exist only after it saved a transform once.
    if (toBeComputed && parentObj.oldStateSaved) {
      float tx = parentObj.getDeltaX();
      float ty = parentObj.getDeltaY();
      float deltaAngle = parentObj.getDeltaAngle();
      relativeMove(tx, ty);
      addAngle(deltaAngle);
    }
  }

  private boolean oldStateSaved = false;
  private float offsetX;
  private float offsetY;

  final void saveOldTransform() {
    // The first call only saves the values, so deltas start at zero.
    if (oldStateSaved) {
      deltaX = getX() - prevX;
      deltaY = getY() - prevY;
      deltaAngle = getAngle() - prevAngle;
    }
    prevX = getX();
    prevY = getY();
    prevAngle = getAngle();
    oldStateSaved = true;
  }
  
  /**
   * Equivalent to {@link JRoom#getCanvas()}
   */
  public final PGraphics getCanvas() {
return getRoom() == null ? null : getRoom().getCanvas(); }

  void showDebugInfo() {
    if (!isOnScreen())
      return;
    getCanvas().pushMatrix();
    // very important, it's possible the object changes
    // the rectMode during his rendering and it will screw
    // up the debug render if not restored back to initial state.
    // original mode will be restored back at function end.
    int oldRectMode = getCanvas().rectMode;
    getCanvas().rectMode(PConstants.CENTER);
    getCanvas().translate(getX(), getY());
    renderDebug();
    getCanvas().rectMode(oldRectMode);
    getCanvas().popMatrix();
  }

  void renderDebug() {
    applyDebugStyle(getCanvas().color(0xFFffffff, DEBUG_ALPHA),
        getCanvas().color(0xFFdddddd, DEBUG_ALPHA));
    showBoundingBox();
    getCanvas().pushMatrix();
    getCanvas().rotate(getAngle());
    applyDebugStyle();
    // Non solid masks blink, shown for half of each 16 frame cycle.
    if (isSolid() || !isSolid() && getParent().frameCount % 16 > 8) {
      showDebugCollisionMask();
    }
    showDebugCenter();
    getCanvas().popMatrix();
    showDebugText();
  }

  private void showBoundingBox() {
    // Point lights have no bounding box drawn.
    if (this instanceof JPointLight) {
      return;
    }
    switch (getShapeType()) {
    case CIRCLE:
      CircleBounds cb = (CircleBounds) bounds;
      getCanvas().ellipse(0, 0, cb.getRadius() * 2, cb.getRadius() * 2);
      break;
    default:
      AABBBounds aabb = (AABBBounds) bounds;
      getCanvas().rect(0, 0, aabb.getCalculatedWidth(), aabb.getCalculatedHeight());
      break;
    }
  }

  /**
   * Return custom property if present
   *
   * @param propertyName the name of the property
   * @return JVar which contain the value or a default new JVar(null)
   */
  public final JVar getCustomProperty(String propertyName) {
    JVar result = customProperties.get(propertyName);
    if (result != null) {
      return result;
    }
    // A missing key returns a new empty JVar, never null; it is not stored.
    return new JVar(null);
  }

  private HashMap<String, JVar> customProperties = new HashMap<>();
  /**
   * Set a custom property, replacing any previous value with the same key.
   *
   * @param propertyName Property key
   * @param value        Object rappresenting the custom value of the property
   * @return this JObj
   */
  public final JObj setCustomProperty(String propertyName, Object value) {
    return setCustomProperty(propertyName, new JVar(value));
  }
  /**
   * Set a custom property, replacing any previous value with the same key.
   *
   * @param propertyName Property key
   * @param value        JVar rappresenting the value of the property
   * @return this JObj
   */
  public final JObj setCustomProperty(String propertyName, JVar value) {
    customProperties.put(propertyName, value);
    return this;
  }

  /**
   * Remove a custom property and return it if present else null
   *
   * @param propertyName Property key
   * @return The JVar removed
   */
  public final JVar removeCustomProperty(String propertyName) {
    return customProperties.remove(propertyName);
  }

  /**
   * Draw coordinate axes centered on the Obj
   */
  void drawCross(float dim) {
    getCanvas().line(-dim / 2.0f, 0, dim / 2.0f, 0);
    getCanvas().line(0, -dim / 2.0f, 0, dim / 2.0f);
  }

  /**
   * Set the offset used when checking if the Obj is on screen
   * @param offsetX
   * @param offsetY
   */
  public void setOffset(float offsetX, float offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  @Override
  public @SelvozaInternalMember LifeCycleHandler<JObjLifeCycle> getLifeCycleHandler() {
    return lifeCycleHandler;
  }

  /**
   * Flag the current graphic of this obj to be visible to the light
   * during the shadow pass (default true) 
   * @param shadow 
   * @return
   */
  public final JObj castShadow(boolean shadow) {
    castShadow = shadow;
    return this;
  }

  /**
   * @return returns if he graphic of this obj is visible to the light during the shadow pass,
   */
  public final boolean castShadow() {
    return castShadow;
  }
  /**
   * Set pacman effect which allow the current obj to be repositioned to the opposite 
   * side of the room when it goes off
   * @param value pacman effect value
   */
  public final void setPacmanEffect(boolean value) {
    pacmanEffect = value;
  }

  /**
   * Returns pacman effect boolean
   * @return pacman effect boolean
   */
  public final boolean hasPacmanEffect() {
    return pacmanEffect;
  }

  /**
   * Applies the pacman effect
   */
  private void handlePacmanEffect() {
    if (!pacmanEffect)
      return;
    float x = getX();
    float y = getY();
    float halfWidth = bounds.getWidth() / 2.0f;
    float halfHeight = bounds.getHeight() / 2.0f;
    // Wrapping waits until the object is fully off one side, then puts it just off the other.
    if (x < -halfWidth)
      setX(getRoom().getWidth() + halfWidth);
    if (x > getRoom().getWidth() + halfWidth)
      setX(-halfWidth);
    if (y < -halfHeight)
      setY(getRoom().getHeight() + halfHeight);
    if (y > getRoom().getHeight() + halfHeight)
      setY(-halfHeight);
  }

  /**
   * Returns if this object should be available for object pooling
   * 
   * @return true of automatic object pooling for this object is enabled, false
   *         otherwise 
   */
  public final boolean isPoolingEnabled() {
    return poolingEnabled;
  }
  
  /**
   * Enables or disables the automatic object pooling for this object.
   * 
   * @param enabled Enables the automatic object pooling for this object.
   * @return Self reference to this object
   */
  public final JObj setPoolingEnabled(boolean enabled) {
    this.poolingEnabled = enabled;
    return this;
  }

  @Override
  public void recycle() {
    // reset to a default object in the test room
    initObj(MIN_WIDTH, MIN_HEIGHT, Selvoza.getTestRoom(), false);
  }
}
