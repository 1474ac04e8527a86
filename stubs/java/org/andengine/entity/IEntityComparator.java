// Stand-in for AndEngine's IEntityComparator: orders children for Entity.sortChildren.
package org.andengine.entity;

import java.util.Comparator;

public interface IEntityComparator extends Comparator<IEntity> {
}
