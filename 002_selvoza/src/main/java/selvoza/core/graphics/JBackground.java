/*
 * Draws a room's background into the room's background canvas, either as a flat colour fill or as
 * an image. The image is stretched to cover the canvas or tiled across it, and is drawn as four
 * scrolling copies that wrap around. A background built from several images holds a child
 * JBackground for each one. On each update, every child gets a speed taken from the camera's
 * movement and the parallax factors. draw() rescales when the canvas object changes, then renders,
 * then draws the layers. setRoom must come before draw or update, because every canvas lookup goes
 * through the room.
 */
package selvoza.core.graphics;

import selvoza.core.support.JVector;

import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * Un oggetto che si occupa di gestire parallasse, 
 * scorrimento ecc dello sfondo.
 * 
 * La classe è friend di altre classi nel suo package per alcune delle sue funzionalità:
 * non mostrate all'utente e funzionali al GameObject, JRoom e altro.
 */
public class JBackground implements JColor, PConstants {
    
    /**
     * This amount is added to each drawn width and height, so neighbouring copies overlap by a
     * fraction of a pixel.
     */
    private static final float IMAGE_EPSILON = 0.03f;
    
    // Attributes
    private int color;
    private PImage image;
    /**
     * All four copies share one image. resetImagesPosition lays them out in a 2x2 grid at (0,0),
     * (w,0), (0,-h) and (w,-h).
     */
    private BorderImage[] images;
    @Deprecated
	private JVector position = new JVector();
    private JVector speed = new JVector();
    /**
     * This is the size of one drawn copy, computed by scaleImageToGraphics. It stays zero until a
     * room with a canvas is present.
     */
    private float imageWidth, imageHeight;
    private boolean isRepeated;
    private JRoom room;
    /**
     * These hold how many whole tiles are needed across and down the canvas, or 1 each when the
     * image is not repeated.
     */
    private float repeatX, repeatY;
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * This stays null except for backgrounds built by the PImage varargs constructor.
     */
    private ArrayList<JBackground> layers = null;
    private float parallaxX;
    private float parallaxY;
    
    
    // Constructors
    
    public JBackground(PImage... layerImages) {
    	// The container has no image of its own, so render() fills the canvas with its colour
    	// before the layers are drawn over it.
    	this(-1);
    	
    	layers = new ArrayList<>();
    	for (PImage layerImage : layerImages) {
    		layers.add(new JBackground(layerImage));
    	}
    	
    	// The default parallax of 1 gives the frontmost layer the full camera-driven speed.
    	setParallaxX(1f);
    	setParallaxY(1f);
    }
    
    public JBackground(String... layerPaths) {
    	// Needs Selvoza's parent applet to exist already, since images are loaded right here.
    	this(Arrays.stream(layerPaths).map(path -> Selvoza.getParent().loadImage(path))
    		.toArray(PImage[]::new));
    }
    
    /**
     * @param image l'immagine dello sfondo, può essere null
     * @param color il colore dello sfondo
     */
    public JBackground(final PImage image, final int color) {
    	this.image = image;
        setColor(color); 
        
        // Immagini di bordo
        images = new BorderImage[4];
        for (int i = 0; i < images.length; i++) {
            images[i] = new BorderImage(image);
        }
        // Both sizes are still zero here, so all copies sit at the origin until updateImage places
        // them again on the first draw.
        resetImagesPosition();
    }
    
    public JBackground(int color) {
    	this(null, color);
    }
    
	private JBackground(PImage image) {
    	this(image, -1);
    	// Construction still completes after the warning, and a layer with no image falls back to
    	// a colour fill.
    	if (image == null) {
    		Selvoza.warning("Attenzione. E' stata "
    			+ "passata un PImage null come parametro per un JBackground.");
    	}
    }
    
    //------------------------------------------------------------------------
    
	JBackground setRoom(JRoom room) {
        this.room = room;
        
        // Layers get the same room, because each one draws through its room's canvas.
        if (layers != null) {
        	for (JBackground layer : layers)
        		layer.setRoom(room);
        }
		
        return this;
    }
    
    
    // Funzioni di supporto
    
	public final JBackground setParallaxX(float parallaxX) {
		this.parallaxX = parallaxX;
		return this;
	}
	
	public final JBackground setParallaxY(float parallaxY) {
		this.parallaxY = parallaxY;
		return this;
	}
	
	public final float getParallaxX() {
		return parallaxX;
	}
	
	public final float getParallaxY() {
		return parallaxY;
	}
	
    public final void setColor(int color) {
        this.color = color;
    }
    
    public final int getColor() {
        return this.color;
    }
    
    
    // SETTERS AND GETTERS
    
    public final void setImage(final PImage image) {
        this.image = image;
        // The image is rescaled first, so the copies are laid out with the new size.
        scaleImageToGraphics();
        
        for (int i = 0; i < images.length; i++) {
            images[i].setImage(image);
        }
        
        resetImagesPosition();
    }
    
    public final PImage getImage() {
        return this.image;
    }
    
    public final void setRepeated(boolean isRepeated) {
        // Rescaling and repositioning happen only when the flag actually changes.
        if (this.isRepeated != isRepeated) {
            this.isRepeated = isRepeated;

            scaleImageToGraphics();
            resetImagesPosition();
        }
    }
    
    public final boolean isRepeated() {
        return this.isRepeated;
    }
    
    
    /**
     * This stores the canvas the current sizes were computed for. A different canvas object
     * triggers a recompute.
     */
    private PGraphics cachedBackgroundCanvas = null;
    
 
    private final void updateImage() {
    	// This is a reference comparison, so it notices only a new canvas object, not a resize of
    	// the same one.
    	if (cachedBackgroundCanvas != getBackgroundCanvas()) {
            scaleImageToGraphics();
            resetImagesPosition();
            cachedBackgroundCanvas = getBackgroundCanvas();
    	}
    }
    
    public final int getWidth() {
    	// The result is 0 before the room has a background canvas.
    	if (getBackgroundCanvas() != null)
    		return getBackgroundCanvas().width;
    	return 0;
    }
    
    public final int getHeight() {
    	if (getBackgroundCanvas() != null)
    		return getBackgroundCanvas().height;
    	return 0;
    }
    
    public final float getViewWidth() {
    	// The camera's view size is used when there is a camera, and otherwise the whole room
    	// size.
    	if (getRoom().getCamera() != null)
    		return getRoom().getCamera().getViewWidth();
    	return getRoom().getWidth();
    }
    
    public final float getViewHeight() {
    	if (getRoom().getCamera() != null)
    		return getRoom().getCamera().getViewHeight();
    	return getRoom().getHeight();
    }
    
    
	@Deprecated
    public final void move(final float x, final float y) {
        this.position.x = x;
        this.position.y = y;
    }
    
    @Deprecated
	public final void setX(float x) {
    	move(x, getY());
    }
    
    @Deprecated
	public final float getX() {
    	return position.x;
    }
    
    @Deprecated
	public final void setY(float y) {
   	 move(getX(), y);
   }
    
   @Deprecated
	public final float getY() {
   	 return position.y;
   }
   
   
   public final void setShiftX(float shiftX) {
	   // The shift is added to the current positions rather than replacing them, so two calls with
	   // 5 move the copies by 10.
	   for (int i = 0; i < images.length; i++) {
		   images[i].setX(images[i].getX() + shiftX);
	   }
   }
   
   public final void setShiftY(float shiftY) {
       for (int i = 0; i < images.length; i++) {
		   images[i].setY(images[i].getY() + shiftY);
       }
   }
   

    public final void setSpeed(final float speedX, final float speedY) {
        speed.set(speedX, speedY);
    }
    
    public final void setSpeedX(float speed) {
    	setSpeed(speed, getSpeedY());
    }
    
    public final void setSpeedY(float speed) {
    	setSpeed(getSpeedX(), speed);
    }
    
    public final float getSpeedX() {
        return speed.x;
    }
    
    public final float getSpeedY() {
        return speed.y;
    }

    
    /**
     * For example, with an 800x600 canvas and a 300x200 image: repeated gives repeatX = ceil(2.67)
     * = 3 and repeatY = 3, so 900x600. Not repeated uses scale max(2.67, 3) = 3, which also gives
     * 900x600, covering the canvas with the overflow cut off.
     */
    private void scaleImageToGraphics() {
    	// Without a canvas yet, updateImage() scales once the room has drawn one.
    	if (image == null || room == null || getBackgroundCanvas() == null) return;
    	
    	if (!isRepeated()) {
            repeatX = 1;
            repeatY = 1;
        } else {
            repeatX = (float)getBackgroundCanvas().width / image.width;
            repeatY = (float)getBackgroundCanvas().height / image.height;
            repeatX = (float)Math.ceil(repeatX);
            repeatY = (float)Math.ceil(repeatY);
        }
        
        // Ridimensiono (scale) l'immagine a seconda se si vuole riempire la grafica,
        // oppure se l'immagine deve ripetersi (1 volta) sul piano x e y
        if (!isRepeated()) {
            float scale = PApplet.max(
            		(float)getBackgroundCanvas().width / image.width,
            		(float)getBackgroundCanvas().height / image.height);
            
            imageWidth = image.width * scale;
            imageHeight = image.height * scale;
        } else {
            imageWidth = repeatX * image.width;
            imageHeight = repeatY * image.height;
        }
    }
    
    private void resetImagesPosition() {
    	// Without an image the copies are never drawn, so their positions do not matter.
    	if (image == null) return;
    	
		images[0].setX(0);
		images[0].setY(0);
		
		// destra
		images[1].setX(imageWidth);
		images[1].setY(0);

		// sotto
		images[2].setX(0); 
		images[2].setY(-imageHeight);

		// sotto a destra
		images[3].setX(imageWidth); 
		images[3].setY(-imageHeight);
    }
    
    
    // Loop functions
    
    public void draw() {
    	// The sizes are brought up to date before rendering, so the first draw on a new canvas
    	// uses correct dimensions.
    	updateImage();
    	render();
    	if (layers != null) drawLayers();
    }
    
    private void updateLayers() {
    	if (layers == null) return;

    	// Each layer moves against the camera's movement plus this background's own speed.
    	float speedX = (-getRoom().getCamera().getDeltaX() + getSpeedX());
    	float speedY = (-getRoom().getCamera().getDeltaY() + getSpeedY()); 
		int layerCount = layers.size();
		
		for (int i = 0; i < layerCount; i++) {
			// Layer i of n gets the fraction (i+1)/n of that speed. For example, with 3 layers,
			// parallax 1 and a camera delta of 6, the speeds are -2, -4 and -6, so the last layer
			// moves fastest.
			layers.get(i).setSpeedX(parallaxX * speedX * ((float)(i+1)/layerCount));
			layers.get(i).setSpeedY(parallaxY * speedY * ((float)(i+1)/layerCount));
			layers.get(i).update();
		}
    }

    private void drawLayers() {
		// Tints each layer with this background's colour, which the layer puts on the background
		// canvas as it draws.
		for (JBackground layer : layers) {
			// Every layer is given the container's colour before drawing, so changing the
			// container's colour tints all layers.
			layer.setColor(getColor());
			layer.draw();
		}
    }


    void update() {
        // Aggiornamento contenuto delle 4 immagini
        for(int i = 0; i < images.length; i++) {
            // Each copy moves and wraps by itself, and the layers are updated after them.
            images[i].update();
        }
        
        updateLayers();
    } // end update()


    
    private void render() {
    	if (image == null) {
    		// With no image the background canvas is filled with the colour. The room canvas is
    		// between endDraw and beginDraw here, where Java2D drops what is drawn.
    		getBackgroundCanvas().background(getColor());
    		return;
    	}
       
        // Renderizzo gli sfondo (se c'è) dentro al back_canvas
        renderOnBackgroundCanvas(); 
    } // end render()

    
    private void renderOnBackgroundCanvas() {
        // Aggiorno il colore globale
    	getBackgroundCanvas().tint(getColor());

        // Disegno le 4 immagini
        for(int i = 0; i < images.length; i++) {
            drawImage(images[i]);
        }
    }
    
    /**
     * Funzione di supporto...
     * Disegna nel backgroundCanvas l'immagine data come parametro...
     * @param img 
     */
    private void drawImage(final BorderImage img) {
        // Se l'immagine non rientra nella grafica la tolgo
        // (volendo si può togliere entro il +- la width e height dell'immagine,
        // così in loop e non appena rientra viene ricaricata)
        if (!img.isOutOfGraphics()) {

        	// CORNER mode makes each copy's x and y its top-left corner.
        	getBackgroundCanvas().imageMode(CORNER);
            
            if (isRepeated()) {
                drawImageWithRepetition(img);
            } else {
                drawImageWithoutRepetition(img);
            }
        }
    }
    
  private final void drawImageWithRepetition(BorderImage image) {
        // This draws repeatX by repeatY tiles at native image size, each offset by its column and
        // row from the copy's position.
        for (int y = 0; y < repeatY; y++) {
            for (int x = 0; x < repeatX; x++) {
                // get the decimal scale for the last column and row
                float xPercentage = (x > repeatX-1) ? getDecimal(repeatX) : 1;
                float yPercentage = (y > repeatY-1) ? getDecimal(repeatY) : 1;
                
                // If it's a decimal, truncate the edges
                float singleImageWidth = image.getImage().width;
                float singleImageHeight = image.getImage().height;
                
                // The last four arguments pick the source rectangle from (0,0), scaled by the
                // percentages, so a fractional tile would show only part of the image.
                getBackgroundCanvas().image(image.getImage(), 
                    image.getX() + x * image.getImage().width,
                    image.getY() + y * image.getImage().height,
                    singleImageWidth  + IMAGE_EPSILON, 
                    singleImageHeight + IMAGE_EPSILON,
                    0, 0,
                    Math.round(singleImageWidth * xPercentage),
                    Math.round(singleImageHeight * yPercentage));
            }
        }
    }

    /**
     * This returns the fractional part of n: 2.4 gives 0.4. The cast truncates toward zero.
     */
    private final static float getDecimal(float n) {
        return n - (int)n;
    }
    
    
    private final void drawImageWithoutRepetition(BorderImage image) {
        if (image.getImage() != null) {
        	getBackgroundCanvas()
        		.image(image.getImage(), image.getX(), image.getY(),
        			imageWidth + IMAGE_EPSILON,
        			imageHeight + IMAGE_EPSILON);
        }
    }

    
    // Getters and setters
    
    public final JRoom getRoom() {
    	return this.room;
    }
    
    public final PApplet getParent() {
    	// This needs a room, since the parent comes from the room.
    	return getRoom().getParent();
    }
    
    private final PGraphics getCanvas() {
    	return getRoom().getCanvas();
    }
    
    //------------------------------------------------------------------------
    
    // DISPOSING AND FINALIZE
    
    private BackgroundFinalizer finalizer = new BackgroundFinalizer();
    
    /**
     * This object is reachable only through this background, so its finalize runs once the
     * background is collected and then releases the image's cached texture.
     */
    private class BackgroundFinalizer {
@Override 
		public final void finalize() {
    		dispose();
    	}
    }
    
    
    private void dispose() {
    	// The check skips release when there is no canvas or no image.
    	if (getBackgroundCanvas() != null && image != null)
    		getBackgroundCanvas().removeCache(image);
    }
    
   
    
    /**
     * This is one copy of the background image, with its own position, moved by the outer
     * background's speed.
     */
    private class BorderImage {
        PImage img;
        float x, y;
        
        BorderImage(PImage img) {
        	setImage(img);
        }
        
        public void setX(float x) {
        	this.x = x;
        }
        public void setY(float y) {
        	this.y = y;
        }
        public void setImage(PImage img) {
        	this.img = img;
        }
        
        public float getX() {
        	return this.x;
        }
        public float getY() {
        	return this.y;
        }
        public PImage getImage() {
            return this.img;
        }
        
        public boolean isOutOfGraphics() {
            return isOutOfGraphicsX() || isOutOfGraphicsY();
        }

        private boolean isOutOfGraphicsX() {
            // A copy counts as out when it is more than one image width beyond either side of the
            // origin.
            return x > imageWidth || x < -imageWidth;
        }
        
        private boolean isOutOfGraphicsY() {
            return y > imageHeight || y < -imageHeight;
        }
        
        void update() {
            float speedX = JBackground.this.getSpeedX();
            float speedY = JBackground.this.getSpeedY();
            // The movement is speed times the room's scaling for each update.
            setX(getX() + speedX * getRoom().getScaling());
            setY(getY() + speedY * getRoom().getScaling());

            // On wrap
            if (isOutOfGraphicsX() && speedX != 0)
                x += ((speedX > 0) ? -1 : 1) * (imageWidth * 2);
            if (isOutOfGraphicsY() && speedY != 0)
                y += ((speedY > 0) ? -1 : 1) * (imageHeight * 2);
        }
    } // end class BorderImage

    
    
    // GETTERS
    
    private PGraphics getBackgroundCanvas() {
    	// Every canvas access goes through here, so a background with no room set cannot draw or
    	// measure itself.
    	return getRoom().getBackgroundCanvas();
    }
    
    
}
