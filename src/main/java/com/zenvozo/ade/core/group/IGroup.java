package com.zenvozo.ade.core.group;

import java.util.Collection;
import java.util.List;

/**
 * A collection that keeps its items in order.
 */
public interface IGroup<Type> extends Collection<Type> {

    Type get(int index);

    List<Type> getAll();

    int indexOf(Type item);
}
