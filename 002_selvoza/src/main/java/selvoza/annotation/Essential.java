/*
 * Member-less marker annotation; default class retention hides it from runtime reflection.
 */
package selvoza.annotation;

public @interface Essential { }
