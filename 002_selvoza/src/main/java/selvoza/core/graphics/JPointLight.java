package selvoza.core.graphics;

import selvoza.core.physics.RaycastResult;
import selvoza.core.support.JVector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

/**
 * <code>JPointLight</code> is the light class.
 */
public class JPointLight extends JObj {

    /**
     * The number of rays
     */
    private static final int RAYS = 360;
    /**
     * Gradient texture is built at twice this radius, i.e. 510 by 510 pixels.
     */
    private static final float RADIAL_GRADIENT_RADIUS = 255;

    private static final float DEFAULT_CONSTANT = 0.0f;
    private static final float DEFAULT_LINEAR = 1.0f;
    private static final float DEFAULT_QUADRATIC = 0.1f;

    /***************** Properties ***************** */
    private float fieldAngle;

    private LightGradient gradient;
    private boolean dynamic;
    private JShape dynamicLightShape;
    private float falloffConstant;
    private float falloffLinear;
    private float falloffQuadratic;

    /***************** Methods ***************** */
    /**
     * Returns the gradient texture drawn on the top of the light
     *
     * @return the gradient texture drawn on the top of the light
     */
    public static final PImage getGradientTexture() {
        return getGradientTexture(DEFAULT_CONSTANT, DEFAULT_LINEAR,
                DEFAULT_QUADRATIC);
    }

    /**
     * Returns the gradient texture drawn on the top of the light
     *
     * @return the gradient texture drawn on the top of the light
     */
    public static final PImage getGradientTexture(float constant, float linear,
            float quadratic) {
        if (Selvoza.getParent() == null)
            Selvoza.exception("Selvoza parent cannot be null, try to write "
                    + "Selvoza.start(this) in your setup() method");
        return getGradient(constant, linear, quadratic, Selvoza.getParent())
                .getTexture();
    }

    /**
     * Prepares the PointLight to be directly used inside a room
     */
    public static final void prepare() {
        prepare(DEFAULT_CONSTANT, DEFAULT_LINEAR, DEFAULT_QUADRATIC);
    }

    /**
     * Prepares the PointLight to be directly used inside a room
     */
    public static final void prepare(float constant, float linear,
            float quadratic) {
        if (Selvoza.getParent() == null)
            Selvoza.exception("Selvoza parent cannot be null, try to write "
                    + "Selvoza.start(this) in your setup() method");
        getGradient(constant, linear, quadratic, Selvoza.getParent());
    }

    // Constructors
    public JPointLight(JRoom room) {
        super(room);
        properties(NOT_PHYSICS, SILENT, NOT_SOLID);
        position = new JVector(0, 0);
        // Default values
        setFalloff(DEFAULT_CONSTANT, DEFAULT_LINEAR, DEFAULT_QUADRATIC);
        setVisible(true);
        // TWO_PI gives a full circle of light.
        setFieldAngle(TWO_PI);
        setAngle(0);
        setColor(0xFFFFFFFF);
        setSize(720);

        setDynamic(true);
        setContinuousShadowCasting(true);

        // The shape must exist before the first draw; dynamic drawing uses it unconditionally.
        prepareDynamicLightShape();

        set("JPointLight");
    }

    public JPointLight() {
        this(Selvoza.getTestRoom());
    }

    /**
     * Create the base texture, based on the attenuation values
     */
    private void createGradient() {
        // Without a parent applet no texture can be built, so the gradient stays unset until
        // falloff is set again with one.
        if (getParent() == null)
            return;
        gradient = getGradient();
    }

    private void prepareDynamicLightShape() {
        dynamicLightShape = new JShape();
        dynamicLightShape.disableStyle();
    }

    /**
     * Set the attenuation settings of the light, quadratic attenuations gives a
     * good result, default values are 0, 1, 0.1. <br>
     *
     * {@code Falloff attValue = falloffConstant + falloffLinear * dist
     * 		+ falloffQuadratic * dist * dist;}
     */
    public final JPointLight setFalloff(float constant, float linear,
            float quadratic) {
        falloffConstant = constant;
        falloffLinear = linear;
        falloffQuadratic = quadratic;
        createGradient();
        return this;
    }

    @Override
    public void graphics() {
        getCanvas().pushStyle();

        if (isDynamic())
            drawDynamicLight();
        else
            drawStaticLight();

        getCanvas().popStyle();
    }

    private final void drawStaticLight() {
        // Position and angle are managed by the graphics transformations

        getCanvas().tint(getCurrentColor(), getCurrentAlpha());
        getCanvas().image(gradient.getTexture(),
                0,
                0,
                getWidth(),
                getHeight());
    }

    // Optimization
    private static PVector vector = new PVector();
    private Predicate<? super JObj> excludeFilter;
    private boolean continuousShadowCasting;

    private final void drawDynamicLight() {
        PGraphics g = getCanvas();

        // Preparing canvas
        g.imageMode(CENTER);
        g.shapeMode(CENTER);
        g.blendMode(ADD);
        g.textureMode(NORMAL);
        g.noStroke();
        g.tint(getCurrentColor(), getCurrentAlpha());

        // When continuous casting is off, shadows are computed on the first draw and then reused.
        if (continuousShadowCasting || !shadowCastingComputed) {
            computeShadowCasting();
            shadowCastingComputed = true;
        }

        dynamicLightShape.draw(g);
    }

    /**
     * Builds a fan shape: the centre vertex plus one vertex per ray at the first hit point,
     * textured with the gradient.
     */
    private final void computeShadowCasting() {
        float radius = getRadius();
        dynamicLightShape.resetVertices();
        dynamicLightShape.texture(gradient.getTexture());

        float angle = getPositiveAngle(getAngle());
        // Both angles are normalised before the sweep so the ray range starts from a positive
        // angle.
        fieldAngle = getPositiveAngle(fieldAngle);

        // Drawing shape relative to obj coordinates
        dynamicLightShape.vertex(0, 0, 0.5f, 0.5f);

        // Step per ray; with a full circle of 2*PI and 360 rays each step is about 0.0175 rad.
        float dt = fieldAngle / RAYS;

        // Objects overlapping the light's centre are skipped so they do not block every ray.
        List<JObj> overlappingObjs = getRoom().getAllObjsAt(getX(), getY());

        for (float theta = angle - fieldAngle / 2; theta <= angle
                + fieldAngle / 2; theta += dt) {
            PVector finalPoint = PVector.fromAngle(theta);
            float nx = finalPoint.x;
            float ny = finalPoint.y;
            finalPoint.setMag(radius);
            finalPoint.add(getX(), getY());

            // Find the first obj that interferes with the ray
            RaycastResult intersection = getRoom().raycast(getX(), getY(),
                    finalPoint.x, finalPoint.y,
                    obj -> obj.castShadow() && !obj.isBlob() && obj.isVisible()
                            && !overlappingObjs.contains(obj)
                            && (excludeFilter == null
                                    || !excludeFilter.test(obj)));

            float x1 = intersection.getX();
            float y1 = intersection.getY();
            // Hit distance as a fraction of the radius, capped at 1, e.g. a hit at 180 with radius
            // 360 gives 0.5.
            float normalIntersec = Math.min(
                    1,
                    PApplet.dist(getX(), getY(), x1, y1) / radius);
            // Texture coordinates scale the ray direction by that fraction and shift into 0..1, so
            // the texture is cut where the ray is blocked.
            nx = nx * normalIntersec * 0.5f + 0.5f;
            ny = ny * normalIntersec * 0.5f + 0.5f;

            PVector relativePoint = getRelativePoint(x1, y1, vector);

            dynamicLightShape.vertex(relativePoint.x, relativePoint.y, nx, ny);
        }
    }

    @Override
    void renderDebug() {
        if (!isDynamic())
            return;

        float dt = fieldAngle / RAYS;

        float radius = getRadius();

        float angle = getPositiveAngle(getAngle());
        List<JObj> overlappingObjs = getRoom().getAllObjsAt(getX(), getY());

        for (float theta = angle - fieldAngle / 2; theta <= angle
                + fieldAngle / 2; theta += dt) {
            PVector finalPoint = PVector.fromAngle(theta);
            float nx = finalPoint.x;
            float ny = finalPoint.y;
            finalPoint.setMag(radius);
            finalPoint.add(getX(), getY());

            // Find the first obj that interferes with the ray
            RaycastResult intersection = getRoom().raycast(getX(), getY(),
                    finalPoint.x, finalPoint.y,
                    obj -> obj.castShadow() && !obj.isBlob() && obj.isVisible()
                            && !overlappingObjs.contains(obj)
                            && (excludeFilter == null
                                    || !excludeFilter.test(obj)));

            float x1 = intersection.getX();
            float y1 = intersection.getY();
            float normalIntersec = Math.min(
                    1,
                    PApplet.dist(getX(), getY(), x1, y1) / radius);
            nx = nx * normalIntersec * 0.5f + 0.5f;
            ny = ny * normalIntersec * 0.5f + 0.5f;

            PVector relativePoint = getRelativePoint(x1, y1, vector);

            getCanvas().push();
            getCanvas().stroke(0xffffff00);
            getCanvas().strokeWeight(2);
            getCanvas().line(0, 0, relativePoint.x, relativePoint.y);
            getCanvas().strokeWeight(5);
            getCanvas().point(relativePoint.x, relativePoint.y);
            getCanvas().pop();
        }
    }

    private boolean shadowCastingComputed = false;

    /**
     * Returns the field angle of the light
     *
     * @return the field angle of the light
     */
    public final float getFieldAngle() {
        return fieldAngle;
    }

    /**
     * Set the area covered by light (in radians), this value shouldn't be
     * greater than TWO_PI
     *
     * @param fieldAngle
     */
    public final void setFieldAngle(float fieldAngle) {
        this.fieldAngle = fieldAngle;
    }

    /**
     * Indicates whether the light must continuously compute the shadows
     * casting or not. If false, the shadows are computed once. <br>
     * Default value is true.
     *
     * @param continuousShadowCasting a boolean indicating the shadow
     *            continuously computation state
     */

    public final void setContinuousShadowCasting(
            boolean continuousShadowCasting) {
        this.continuousShadowCasting = continuousShadowCasting;
        if (continuousShadowCasting) {
            shadowCastingComputed = false;
        }
    }

    /**
     * Returns a boolean indicating whether the light is using the continuous
     * shadow casting computation mode
     *
     * @return a boolean indicating whether the light is using the continuous
     *         shadow casting computation mode
     */
    public final boolean isContinuousShadowCasting() {
        return continuousShadowCasting;
    }

    /**
     * Sets a filter for objects which cannot cast shadow on this light. The
     * filter must return true for the objects to exclude.
     *
     * @param filter
     */
    public final void exclude(Predicate<? super JObj> filter) {
        excludeFilter = filter;
    }

    public final JPointLight setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
        return this;
    }

    public final boolean isDynamic() {
        return dynamic;
    }

    // Gradient cache
    private static ArrayList<WeakReference<LightGradient>> gradientCache = new ArrayList<>();

    private final LightGradient getGradient() {
        return getGradient(falloffConstant, falloffLinear, falloffQuadratic,
                Selvoza.getParent());
    }

    /**
     * Returns a cached gradient with equal falloff values if one exists, otherwise caches a new
     * one; the texture is built once per gradient.
     */
    private static final LightGradient getGradient(float constant,
            float linear, float quadratic, PApplet parent) {
        LightGradient result = new LightGradient(constant, linear, quadratic);
        LightGradient searchResult = null;
        // Iterates backwards so removing cleared entries does not skip elements.
        for (int i = gradientCache.size() - 1; i >= 0; i--) {
            WeakReference<LightGradient> wr = gradientCache.get(i);
            LightGradient value = wr.get();
            if (value == null) {
                gradientCache.remove(wr);
            } else if (value != null && value.equals(result)) {
                searchResult = value;
            }
        }

        if (searchResult != null) {
            result = searchResult;
        } else {
            gradientCache.add(new WeakReference<>(result));
        }

        result.createTexture(parent);

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Inner class used to optimize the use of the shadow gradient
    ///////////////////////////////////////////////////////////////////////////////
    private static class LightGradient {
        private float falloffConstant;
        private float falloffLinear;
        private float falloffQuadratic;

        private PImage texture;

        LightGradient(float falloffConstant, float falloffLinear,
                float falloffQuadratic) {
            this.falloffConstant = falloffConstant;
            this.falloffLinear = falloffLinear;
            this.falloffQuadratic = falloffQuadratic;
        }

        private PImage getTexture() {
            return texture;
        }

        private void createTexture(PApplet parent) {
            if (texture == null)
                texture = createTexture(RADIAL_GRADIENT_RADIUS, parent);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LightGradient) {
                LightGradient other = (LightGradient) obj;
                if (other == this) {
                    return true; // Same instance
                }
                else if (other.falloffConstant == falloffConstant
                        && other.falloffLinear == falloffLinear
                        && other.falloffQuadratic == falloffQuadratic) {
                    return true;
                }
            }
            return false;
        }

        private PImage createTexture(float radius, PApplet parent) {
            int color = 0xFFFFFFFF;
            int R = (int) radius;
            PGraphics g = parent.createGraphics(R * 2, R * 2);
            g.beginDraw();
            g.blendMode(REPLACE);
            g.clear();

            g.noStroke();
            // Circles are drawn from the outside in, so each smaller circle replaces the centre
            // with its own alpha.
            for (int r = R - 1; r > 0; r--) {
                float normalPosition = ((float) r) / R;

                // Mapping the falloff value to an alpha value
                float d = normalPosition;
                float falloff = falloffConstant + d * falloffLinear
                        + d * d * falloffQuadratic;
                // Falloff 0 gives full alpha 255 and falloff 1 gives 0, e.g. with 0, 1, 0.1 at r/R
                // = 0.5 the falloff is 0.525 and alpha about 121.
                float mappedAlpha = 255.0f - 255.0f * falloff;

                g.fill(color, mappedAlpha);
                g.ellipse(g.width / 2, g.height / 2, r * 2, r * 2);
            }
            g.endDraw();

            g.loadPixels();
            return g.get();
        }

    }

}
