/*
 * Deprecated enum naming two layer kinds, OBJECT and TILE.
 */
package selvoza.jlab.jml.model;

import selvoza.annotation.SelvozaInternalMember;

@Deprecated
@SelvozaInternalMember
public enum JLayerModelType
{
	OBJECT,
	TILE,
}
