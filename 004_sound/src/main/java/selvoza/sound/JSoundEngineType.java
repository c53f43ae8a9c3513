/*
 * Selects the player backend that new JSound objects create.
 */
package selvoza.sound;

public enum JSoundEngineType {
	AUTO, ANDROID, MINIM;
}
