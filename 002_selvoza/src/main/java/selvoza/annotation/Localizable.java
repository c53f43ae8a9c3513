package selvoza.annotation;

/**
 * This annotation indicates that a String should be localized.
 */
@SelvozaMember
public @interface Localizable { }
