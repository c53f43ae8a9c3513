package selvoza.annotation;

/**
 * Base marker; SelvozaClass, SelvozaMethod and Localizable carry it.
 */
public @interface SelvozaMember { }
