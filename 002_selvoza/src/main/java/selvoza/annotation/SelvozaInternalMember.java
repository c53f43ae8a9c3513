/*
 * Member-less marker annotation that, unlike SelvozaClass or SelvozaMethod, does not carry
 * SelvozaMember.
 */
package selvoza.annotation;

public @interface SelvozaInternalMember { }
