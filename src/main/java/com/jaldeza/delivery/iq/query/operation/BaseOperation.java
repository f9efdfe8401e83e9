package com.jaldeza.delivery.iq.query.operation;

import com.jaldeza.delivery.iq.query.api.BooleanOperation;
import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Criteria;
import com.jaldeza.delivery.iq.query.api.Facet;
import com.jaldeza.delivery.iq.query.api.Query;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.compile.CompileException;
import com.jaldeza.delivery.iq.query.compile.DefaultQueryCompiler;
import com.jaldeza.delivery.iq.query.compile.QueryCompiler;
import com.jaldeza.delivery.iq.query.search.SearchCriteria;
import com.jaldeza.delivery.iq.query.search.SearchNode;

import java.util.List;

/**
 * Shared behaviour for boolean links. Every method works through the one query passed in, so
 * operations made from it see the same query object.
 */
public abstract class BaseOperation implements BooleanOperation {

    private final Query query;
    private final BooleanOperationType type;
    private final QueryCompiler compiler;

    public BaseOperation(Query query, BooleanOperationType type) {
        this.query = query;
        this.type = type;
        // Each operation builds its own compiler. Nothing else ever sets it.
        this.compiler = new DefaultQueryCompiler();
    }

    public BooleanOperationType getType() {
        return type;
    }

    @Override
    public Query and() {
        // The new AndOperation is given the same query object that this operation holds.
        return query.withOperation(new AndOperation(query));
    }

    @Override
    public Query or() {
        return query.withOperation(new OrOperation(query));
    }

    @Override
    public BooleanOperation groupEnd() throws QueryException {
        // The group is closed on the query first. The result is wrapped as UNIT whatever this
        // operation's type is.
        return new UnitOperation(query.groupEnd());
    }

    @Override
    public Criteria compile() throws QueryException {
        try {
            // Compiles from the whole held query. A compile failure surfaces as QueryException
            // with the cause kept.
            return new SearchCriteria(compiler.compile(SearchNode.querySearchNode(query)));
        } catch (CompileException e) {
            throw new QueryException("Compilation failed", e);
        }
    }

    /**
     * Sort by the provided fieldNames
     * @param fieldNames list containing the field names in the sorting order
     * @return BooleanOperation
     */
    @Override
    public BooleanOperation sortByAscending(final List<String> fieldNames) {
        // Returns this operation, not a new one, so the sort applies to the query it holds.
        this.query.sortFieldsAscending(fieldNames);
        return this;
    }


    /**
     * Sort by the provided fieldNames
     * @param fieldNames list containing the field names in the sorting order
     * @return BooleanOperation
     */
    @Override
    public BooleanOperation sortByDescending(final List<String> fieldNames) {
        this.query.sortFieldsDescending(fieldNames);
        return this;

    }

    /**
     * Sort by the provided fieldNames
     * @param fieldNames list containing the field names in the sorting order
     * @return BooleanOperation
     */
    public BooleanOperation sortStringByAscending(final List<String> fieldNames){
        this.query.sortStringFieldsAscending(fieldNames);
        return this;
    }

    /**
     * Sort by the provided fieldNames
     * @param fieldNames list containing the field names in the sorting order
     * @return BooleanOperation
     */
    public BooleanOperation sortStringByDescending(final List<String> fieldNames){
        this.query.sortStringFieldsDescending(fieldNames);
        return this;
    }

    @Override
    public BaseOperation facets(final List<Facet> facets) {
        this.query.facets(facets);
        return this;
    }
}
