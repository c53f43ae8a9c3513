package selvoza.core.graphics;

import selvoza.core.behavior.LifeCycle;

import processing.core.PApplet;

/**
 * An element with a setup step, tied to the PApplet that draws it.
 */
public interface Entity extends LifeCycle {
	
	/**
	 * @return true se è stato chiamato il metodo setup(), ovvero se l'elemento è stato inizializzato.
	 * @see #setup()
	 */
	public boolean isSetup();
	
	/**
	 * Ritorna l'oggetto PApplet relativo a questa entità.
	 * Cioè l'oggetto che ne permette la conessione con l'ambiente fornito da processing.
	 * 
	 * @return l'oggetto PApplet relativo a questa entità, ovvero l'oggetto che permette 
	 * 			la conessione con l'ambiente fornito da processing.
	 */
	public PApplet getParent();
	
}
