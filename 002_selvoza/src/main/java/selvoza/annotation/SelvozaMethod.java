package selvoza.annotation;

/**
 * Marks lifecycle callbacks; meta-annotated with SelvozaMember like its siblings.
 */
@SelvozaMember
public @interface SelvozaMethod { }
