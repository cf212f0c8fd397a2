package com.zenvozo.ade.core.util.collection.filter;

/**
 * Something that can say whether it matches a query.
 */
public interface Filtered<Query> {

    boolean filterBy(Query query);
}
