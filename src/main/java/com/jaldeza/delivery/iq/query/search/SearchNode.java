/*
 * Wraps one search term as a tagged value. Each node stores a type tag and at most one payload: an
 * id, item type, single field, multi-term field, range, grouped field, multi-match field or nested
 * query. The constructors are private, so the static factories are the only way to build a node.
 * After construction no method changes a node. Readers switch on getType and then call the
 * matching getter, since every other getter returns null. SearchQuery puts NIL nodes in its empty
 * left and right slots, and a QUERY node holds a child group.
 */
package com.jaldeza.delivery.iq.query.search;

import com.jaldeza.delivery.iq.query.api.Query;
import com.jaldeza.delivery.iq.query.field.GroupedField;
import com.jaldeza.delivery.iq.query.field.IdField;
import com.jaldeza.delivery.iq.query.field.ItemTypeField;
import com.jaldeza.delivery.iq.query.field.MultiMatchField;
import com.jaldeza.delivery.iq.query.field.RangeField;
import com.jaldeza.delivery.iq.query.field.SingleField;
import com.jaldeza.delivery.iq.query.field.SingleFieldMultiTerm;

@SuppressWarnings("rawtypes")
public class SearchNode {
	/**
	 * Each constant names which payload a node carries. NIL marks an empty slot in SearchQuery's
	 * left or right position and has no payload.
	 */
	public enum SearchNodeType {
		NIL, ID, MULTI_MATCH, ITEM_TYPE, FIELD, FIELD_MULTI_TERM, RANGE, GROUPED, QUERY,
	};

	private IdField id;
	private ItemTypeField itemType;
	private SingleField field;
	private SingleFieldMultiTerm fieldMultiTerm;
	private RangeField range;
	private GroupedField grouped;
	private Query query;
	/**
	 * Every constructor sets this, so getType never returns null. It also decides which single
	 * getter returns a non-null payload.
	 */
	private SearchNodeType type;
	private MultiMatchField multiMatch;

	/**
	 * Used by nilSearchNode. SearchQuery fills both of its slots with such nodes until real terms
	 * arrive.
	 */
	private SearchNode() {
		this.type = SearchNodeType.NIL;
	}

	private SearchNode(IdField id) {
		this.id = id;
		this.type = SearchNodeType.ID;
	}

	private SearchNode(ItemTypeField itemType) {
		this.itemType = itemType;
		this.type = SearchNodeType.ITEM_TYPE;
	}

	private SearchNode(SingleField field) {
		this.field = field;
		this.type = SearchNodeType.FIELD;
	}

	private SearchNode(SingleFieldMultiTerm fieldMultiTerm) {
		this.fieldMultiTerm = fieldMultiTerm;
		this.type = SearchNodeType.FIELD_MULTI_TERM;
	}

	private SearchNode(RangeField range) {
		this.range = range;
		this.type = SearchNodeType.RANGE;
	}

	private SearchNode(GroupedField grouped) {
		this.grouped = grouped;
		this.type = SearchNodeType.GROUPED;
	}

	private SearchNode(Query query) {
		this.query = query;
		this.type = SearchNodeType.QUERY;
	}

	private SearchNode(MultiMatchField mmField) {
		this.multiMatch = mmField;
		this.type = SearchNodeType.MULTI_MATCH;
	}

	public static SearchNode fieldSearchNode(SingleField singleField) {
		return new SearchNode(singleField);
	}

	/**
	 * This has the same factory name as the one above, but the SingleFieldMultiTerm overload
	 * yields a FIELD_MULTI_TERM node. Callers must check getType rather than assume FIELD.
	 */
	public static SearchNode fieldSearchNode(SingleFieldMultiTerm singleFieldMultiTerm) {
		return new SearchNode(singleFieldMultiTerm);
	}

	public static SearchNode querySearchNode(Query query) {
		return new SearchNode(query);
	}

	public static SearchNode rangeSearchNode(RangeField rangeField) {
		return new SearchNode(rangeField);
	}

	public static SearchNode groupedSearchNode(GroupedField groupedField) {
		return new SearchNode(groupedField);
	}

	public static SearchNode idSearchNode(IdField idField) {
		return new SearchNode(idField);
	}

	public static SearchNode multiMatchSearchNode(MultiMatchField mmField) {
		return new SearchNode(mmField);
	}

	public static SearchNode itemTypeSearchNode(ItemTypeField itemTypeField) {
		return new SearchNode(itemTypeField);
	}

	public static SearchNode nilSearchNode() {
		return new SearchNode();
	}

	public boolean isNil() {
		return type == SearchNodeType.NIL;
	}

	public SearchNodeType getType() {
		return type;
	}

	public SingleField getField() {
		return field;
	}

	public SingleFieldMultiTerm getFieldMultiTerm() {
		return fieldMultiTerm;
	}

	public Query getQuery() {
		return query;
	}

	public IdField getId() {
		return id;
	}

	public ItemTypeField getItemType() {
		return itemType;
	}

	public RangeField getRange() {
		return range;
	}

	public GroupedField getGrouped() {
		return grouped;
	}

	public MultiMatchField getMultiMatch() {
		return multiMatch;
	}
}
