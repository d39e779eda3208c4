// Stands in for org.janusgraph.diskstorage.es.CustomType of the JanusGraph fork whose Elasticsearch
// index backend lets a property have a type of its own (CaseLinkCustomType, SlaStateCustomType);
// upstream janusgraph-es has no such hook, so nothing calls these methods here.
package org.janusgraph.diskstorage.es;

import org.janusgraph.diskstorage.es.compat.AbstractESCompat;
import org.janusgraph.diskstorage.indexing.KeyInformation;
import org.janusgraph.graphdb.query.JanusGraphPredicate;

import java.util.Map;

public interface CustomType<T> {

    /** The Elasticsearch mapping of the property */
    Map<String, Object> getMapping(KeyInformation information, AbstractESCompat compat);

    /** The value as written in the indexed document */
    T convertToEsType(Object value, KeyInformation information);

    /** The Elasticsearch query of a predicate on the property */
    Map<String, Object> getFilter(JanusGraphPredicate predicate, String key, Object value, KeyInformation information, AbstractESCompat compat);
}
