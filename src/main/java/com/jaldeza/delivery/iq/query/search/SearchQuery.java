/*
 * Builds a boolean search expression through a fluent interface. Each query holds up to two
 * SearchNode slots, filled left then right, plus a BaseOperation that links them. The field,
 * range, multiMatch and itemType calls fill the next free slot, while id and the grouped calls
 * need an empty query, take the left slot and set the operation themselves. groupStart nests a
 * child SearchQuery in a slot and groupEnd returns to its parent, so nested groups form a tree.
 * Sort, facet and nested settings are only stored here, for the code that later reads the tree
 * through the getters.
 */
package com.jaldeza.delivery.iq.query.search;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.query.api.BooleanOperation;
import com.jaldeza.delivery.iq.query.api.BooleanOperationType;
import com.jaldeza.delivery.iq.query.api.Facet;
import com.jaldeza.delivery.iq.query.api.MatchOperation;
import com.jaldeza.delivery.iq.query.api.MatchType;
import com.jaldeza.delivery.iq.query.api.Query;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.TermValue;
import com.jaldeza.delivery.iq.query.api.TermValues;
import com.jaldeza.delivery.iq.query.field.GroupedField;
import com.jaldeza.delivery.iq.query.field.IdField;
import com.jaldeza.delivery.iq.query.field.ItemTypeField;
import com.jaldeza.delivery.iq.query.field.MultiMatchField;
import com.jaldeza.delivery.iq.query.field.RangeField;
import com.jaldeza.delivery.iq.query.field.SingleField;
import com.jaldeza.delivery.iq.query.field.SingleFieldMultiTerm;
import com.jaldeza.delivery.iq.query.operation.AndOperation;
import com.jaldeza.delivery.iq.query.operation.BaseOperation;
import com.jaldeza.delivery.iq.query.operation.OrOperation;
import com.jaldeza.delivery.iq.query.operation.UnitOperation;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

@SuppressWarnings("rawtypes")
public class SearchQuery implements Query {
	/**
	 * This stays null until the first node is added or withOperation is called. In that state
	 * getBooleanOperation reports empty.
	 */
	private  BaseOperation operation;
	/**
	 * left is always filled before right, so a nil left means a nil right.
	 */
	private  SearchNode left;
	private  SearchNode right;
	/**
	 * Null for a top-level query and set only by the group constructor. groupEnd relies on it to
	 * tell a group from the root.
	 */
	private Query parent;
	/**
	 * Pending negation from not(), copied into the next node built. negate instead marks this
	 * whole query as a negated group.
	 */
	private boolean negateNext;
	private boolean negate;
	private List<String> sortFields;
	private boolean sortDescending;
	private boolean sortStrings;
	private boolean nested;
	private String nestedPath;
	private List<Facet> facets;


	/**
	 * Both slots start as NIL nodes, so the isNil checks in setFieldInOrder and applyUnaryNode
	 * need no null handling.
	 */
	private SearchQuery() {
		super();
		negateNext = false;
		sortDescending = false;
		sortStrings = false;
		left = SearchNode.nilSearchNode();
		this.right = SearchNode.nilSearchNode();
	}

	
	public static Query newQuery() {
		return new SearchQuery();
	}
	/**
	 * Stores the path as given and sets the nested flag. Slots fill as in any other query.
	 */
	public static Query newNestedQuery(String nestedPath) {
		SearchQuery searchQuery=new SearchQuery();
		searchQuery.nestedPath=nestedPath;
		searchQuery.nested=true;
		return searchQuery;
	}

	/**
	 * Used only by groupStart. A null parent fails requireNonNull with a NullPointerException. The
	 * flag fields keep Java defaults, which match the values the root constructor sets.
	 */
	private SearchQuery(SearchQuery parent) {
		super();
		left = SearchNode.nilSearchNode();
		this.right = SearchNode.nilSearchNode();
		Objects.requireNonNull(parent);
		this.parent = parent;
	}

	@Override
	public Query groupStart() throws QueryException {
		// The group takes a slot in this query like any field, so this throws when both slots are
		// already full. The child is returned so that calls chain inside the group. A pending not()
		// negates the group and is cleared.
		SearchQuery group=new SearchQuery(this);
		group.negate=negateNext;
		SearchNode child=SearchNode.querySearchNode(group);
		setFieldInOrder(child);
		negateNext=false;
		return child.getQuery();
	}
	@Override
	public Query not() {
		// Only the next field or group operation picks this up. applyBinaryNode, applyUnaryNode
		// and groupStart clear it once used.
		this.negateNext=true;
		return this;
	}
	
	@Override
	public Optional<BooleanOperationType> getBooleanOperation() {
		return Optional.ofNullable(operation).map(BaseOperation::getType);
	}

	/**
	 * Needs an empty query, because it takes the left slot through applyUnaryNode. It replaces any
	 * stored operation with a new UnitOperation, and a later field call then fills the right slot
	 * under that unit operation.
	 */
	@Override
	public BooleanOperation id(String idString) throws QueryException {
		return applyUnaryNode(SearchNode.idSearchNode(new IdField(negateNext,idString)), new UnitOperation(this));
	}

	@Override
	public BooleanOperation id(String sourceIdentifier, int publicationId, int itemId, int itemType)
			throws QueryException {
		// Builds the id as source:publication-item-type, so ("src", 5, 12, 16) gives
		// "src:5-12-16", then takes the single-string path.
		return id(String.format("%s:%d-%d-%d",sourceIdentifier, publicationId, itemId, itemType));
	}

	@Override
	public BooleanOperation multiMatch(String query) throws QueryException {
		// The multiMatch overloads differ only in how many arguments reach MultiMatchField. Each
		// one fills the next free slot.
		return applyBinaryNode(SearchNode.multiMatchSearchNode(new MultiMatchField(negateNext, query)));
	}

	@Override
	public BooleanOperation multiMatch(List<String> wildCardFieldNames, String query) throws QueryException {
		return applyBinaryNode(SearchNode.multiMatchSearchNode(new MultiMatchField(negateNext, query,wildCardFieldNames)));
	}

	@Override
	public BooleanOperation multiMatch(List<String> wildCardFieldNames, String query, MatchOperation matchOperation)
			throws QueryException {
		return applyBinaryNode(SearchNode.multiMatchSearchNode(new MultiMatchField(negateNext, query, wildCardFieldNames, matchOperation)));
	}

	@Override
	public BooleanOperation multiMatch(List<String> wildCardFieldNames, String query, MatchOperation matchOperation,
			MatchType type) throws QueryException {
		return applyBinaryNode(SearchNode.multiMatchSearchNode(new MultiMatchField(negateNext, query, wildCardFieldNames, matchOperation, type)));
	}

	@Override
	public BooleanOperation itemType(String itemType) throws QueryException {
		return applyBinaryNode(SearchNode.itemTypeSearchNode(new ItemTypeField(negateNext, itemType)));
	}

	@Override
	public BooleanOperation field(String fieldName, String fieldValue) throws QueryException {
		// The pending negation is read into the SingleField before applyBinaryNode clears it, so
		// not().field(...) negates only this field.
		return applyBinaryNode(SearchNode.fieldSearchNode(new SingleField(negateNext, fieldName, fieldValue)));
	}
	
	@Override
	public BooleanOperation field(String fieldName, String fieldValue, boolean escapeDotsInKey) throws QueryException {
		return applyBinaryNode(SearchNode.fieldSearchNode(new SingleField(negateNext, fieldName, fieldValue, escapeDotsInKey)));
	}

	@Override
	public BooleanOperation field(String fieldName, TermValue fieldValue) throws QueryException {
		return applyBinaryNode(SearchNode.fieldSearchNode(new SingleField(negateNext, fieldName, fieldValue)));
	}
	
	@Override
	public BooleanOperation field(String fieldName, TermValues fieldValues) throws QueryException {
		// A TermValues argument builds a SingleFieldMultiTerm, which gives a FIELD_MULTI_TERM node
		// instead of FIELD.
		return applyBinaryNode(SearchNode.fieldSearchNode(new SingleFieldMultiTerm(negateNext, fieldName, fieldValues)));
	}

	@Override
	public BooleanOperation field(String fieldName, Object fieldValue) throws QueryException {
		// Java picks the most specific overload at compile time, so this one only gets values
		// whose static type matches no typed overload. A String value goes to field(String,
		// String).
		return applyBinaryNode(SearchNode.fieldSearchNode(new SingleField(negateNext, fieldName, fieldValue)));
	}

	
	@Override
	public BooleanOperation range(String fieldName, OffsetDateTime lower, OffsetDateTime upper) throws QueryException {
		// Each range overload tags the RangeField with the EntityFieldType of its bound type, DATE
		// for OffsetDateTime here. The three-argument forms leave inclusiveness to RangeField.
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.DATE, lower, upper);
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}
	@Override
	public BooleanOperation range(String fieldName, OffsetDateTime lower, OffsetDateTime upper, boolean includeLower,boolean includeUpper  ) throws QueryException {
		// The five-argument forms pass each bound next to its own inclusive flag.
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.DATE, lower, includeLower,upper,includeUpper);

		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}

	@Override
	public BooleanOperation range(String fieldName, Integer lower, Integer upper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.INTEGER, lower, upper);
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}
	@Override
	public BooleanOperation range(String fieldName, Integer lower, Integer upper, boolean includeLower,boolean includeUpper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.INTEGER, lower, includeLower,upper,includeUpper);
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}

	@Override
	public BooleanOperation range(String fieldName, Double lower, Double upper) throws QueryException {
		return applyBinaryNode(SearchNode.rangeSearchNode(new RangeField(negateNext, fieldName, EntityFieldType.DOUBLE, lower, upper)));
	}
	@Override
	public BooleanOperation range(String fieldName, Double lower, Double upper, boolean includeLower,
			boolean includeUpper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.DOUBLE, lower, includeLower,upper,includeUpper);
		
		return applyBinaryNode(SearchNode.rangeSearchNode(field));

	}
	@Override
	public BooleanOperation range(String fieldName, Float lower, Float upper) throws QueryException {
		return applyBinaryNode(SearchNode.rangeSearchNode(new RangeField(negateNext, fieldName, EntityFieldType.FLOAT, lower, upper)));
	}
	@Override
	public BooleanOperation range(String fieldName, Float lower, Float upper, boolean includeLower,
			boolean includeUpper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.FLOAT, lower, includeLower,upper,includeUpper);
		
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}

	@Override
	public BooleanOperation range(String fieldName, Long lower, Long upper) throws QueryException {
		return applyBinaryNode(SearchNode.rangeSearchNode(new RangeField(negateNext, fieldName, EntityFieldType.LONG, lower, upper)));
	}
	@Override
	public BooleanOperation range(String fieldName, Long lower, Long upper, boolean includeLower,
			boolean includeUpper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.LONG, lower, includeLower,upper,includeUpper);
		
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}

	@Override
	public BooleanOperation range(String fieldName, String lower, String upper) throws QueryException {
		return applyBinaryNode(SearchNode.rangeSearchNode(new RangeField(negateNext, fieldName, EntityFieldType.STRING, lower, upper)));
	}
	@Override
	public BooleanOperation range(String fieldName, String lower, String upper, boolean includeLower,
			boolean includeUpper) throws QueryException {
		RangeField field=new RangeField(negateNext, fieldName, EntityFieldType.STRING, lower, includeLower,upper,includeUpper);
		
		return applyBinaryNode(SearchNode.rangeSearchNode(field));
	}


	@Override
	public BooleanOperation groupedAnd(List<String> fields, List<?> query) throws QueryException {
		// Passes the pending not() flag to GroupedField and joins the terms with an AndOperation.
		// groupedOr differs only in using an OrOperation.
		return groupedOperation(fields,query,new AndOperation(this),negateNext);
	}
	@Override
	public BooleanOperation groupedOr(List<String> fields, List<?> query) throws QueryException {
		return groupedOperation(fields,query,new OrOperation(this),negateNext);
	}
	@Override
	public BooleanOperation groupedNot(List<String> fields, List<?> query) throws QueryException {
		// Always negated and always joined with an AndOperation, whatever not() state is pending.
		// The pending flag is still cleared.
		return groupedOperation(fields,query,new AndOperation(this),true);
	}
	@Override
	public Query groupEnd() throws QueryException {
		// Only a child made by groupStart has a parent, so calling this on the root throws.
		// Returning the parent lets chaining resume after the group's slot.
		if(this.parent==null) {
			throw new QueryException("Not in a group!");
		}
		return parent;
	}

	@Override
	public Query sortFieldsAscending(List<String> fieldNames) {
		// This replaces any earlier sort fields and resets the direction. The sortStrings flag is
		// cleared.
		this.sortFields = fieldNames;
		sortDescending=false;
		sortStrings = false;
		return this;
	}

	@Override
	public Query sortFieldsDescending(List<String> fieldNames) {
		// Same as sortFieldsAscending, but with the direction set to descending.
		this.sortFields = fieldNames;
		sortDescending=true;
		sortStrings = false;
		return this;
	}

	@Override
	public Query sortStringFieldsAscending(List<String> fieldNames) {
		// The flag is set after delegating. A later plain sort call clears it again.
		this.sortFieldsAscending(fieldNames);
		sortStrings = true;
		return this;
	}

	@Override
	public Query sortStringFieldsDescending(List<String> fieldNames) {
		// Same as sortStringFieldsAscending: it delegates first and then sets the string flag.
		this.sortFieldsDescending(fieldNames);
		sortStrings = true;
		return this;
	}

	@Override
	public Query withOperation(BooleanOperation op) {
		// The cast throws ClassCastException for a BooleanOperation that does not extend
		// BaseOperation. applyBinaryNode keeps a stored operation instead of creating a
		// UnitOperation, but id or a grouped call replaces it.
		this.operation=(BaseOperation) op;
		return this;
	}

	@Override
	public Query facets(List<Facet> fieldNames) {
		// The list is stored as given. hasFacets is true only when the list is non-null and has at
		// least one element.
		this.facets = fieldNames;
		return this;
	}

	public List<Facet> getFacets() {
		return this.facets;
	}
	public boolean hasFacets() {
		return !CollectionUtils.isEmpty(this.facets);
	}
	public boolean isNested() {
		return this.nested;
	}
	public String getNestedPath() {
		return nestedPath;
	}

	public Optional<List<String>> getSortFields() {
		return Optional.ofNullable(this.sortFields);
	}
	
	public boolean isSortStrings() {
		return sortStrings;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public boolean isNegate() {
		return negate;
	}
	
	/**
	 * Never null: both slots start as NIL nodes and are only replaced by built nodes.
	 */
	public SearchNode left() {
		return left;
	}
	
	public SearchNode right() {
		return right;
	}
	/**
	 * Both lists must hold at least one element. The first element's class sets the mode: if it is
	 * TermValue or a subtype, every element must be one, otherwise none may be. For example
	 * [TermValue, "x"] throws, while ["a", 3] passes in Object mode.
	 */
	BooleanOperation groupedOperation(List<String> fields, List<?> query, BaseOperation baseOp, boolean negate) throws QueryException {
		checkCollectionSize(fields);
		checkCollectionSize(query);
		Object head = query.get(0);
		Class<?> headClass = head.getClass();
		Class<TermValue> termValueClass = TermValue.class;
		if(termValueClass.isAssignableFrom(headClass)) {
			//all elements must be TermValue instances.
			if(query.stream().anyMatch(o -> !termValueClass.isAssignableFrom(o.getClass()))) {
				throw new QueryException("All elements must be either TermValue instances or not");
			}
			// The element class passed to GroupedField records which mode was chosen.
			return applyUnaryNode(SearchNode.groupedSearchNode(new GroupedField(negate, fields, query, TermValue.class)),baseOp);
		} else {
			//any element that is a TermValue instance is an error.
			if(query.stream().anyMatch(o -> termValueClass.isAssignableFrom(o.getClass()))) {
				throw new QueryException("All elements must be either TermValue instances or not");
			}
			return applyUnaryNode(SearchNode.groupedSearchNode(new GroupedField(negate, fields, query, Object.class)),baseOp);
		}
		
	}

	void checkCollectionSize(Collection<?> collection) throws QueryException  {
		// A null collection counts as empty, so it also raises a QueryException.
		if (null == collection || collection.size() == 0) {
			throw new QueryException("Collection is empty");
		}
	}

	/**
	 * Fills the next free slot and clears any pending not(). It creates a UnitOperation only when
	 * no operation exists, so both slot fills of one query return the same operation object. When
	 * both slots are already full, the exception comes before negateNext is cleared.
	 */
	BooleanOperation applyBinaryNode(SearchNode node) throws QueryException {
		setFieldInOrder(node);
		negateNext=false;
		
		if(operation == null ) {
			operation = new UnitOperation(this);
		}
		return operation;
	}

	
	/**
	 * Needs an empty query. A nil left means a nil right, so the node takes the left slot and op
	 * replaces any stored operation. The right slot stays free for a later binary node.
	 */
	BaseOperation applyUnaryNode(SearchNode node, BaseOperation op  ) throws QueryException {
		if(!left.isNil()) {
			throw new QueryException("Can not use this field inside binary operation");
		}
		left = node;
		operation = op;
		negateNext=false;
		return operation;
	}

	/**
	 * Keeps the slot order, left first and then right. A third node throws, so more than two terms
	 * need groupStart to nest them.
	 */
	void setFieldInOrder(SearchNode field) throws QueryException {
		if (left.isNil()) {
			this.left = field;
		} else if(right.isNil()){
			this.right =field;
		}
		else {
			throw new QueryException("All fields are set!");
		}
	}

}
