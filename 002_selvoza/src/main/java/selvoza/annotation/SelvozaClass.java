package selvoza.annotation;

/**
 * Meta-annotated with SelvozaMember, so it also counts as a member marker.
 */
@SelvozaMember
public @interface SelvozaClass { }
