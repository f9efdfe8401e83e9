/*
 * Holds a range condition on a named field, with a lower and an upper bound and whether each end
 * is included. The field type is given by the caller rather than detected from the bounds, and all
 * parts can be changed later through setters.
 */
package com.jaldeza.delivery.iq.query.field;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;

public class RangeField extends BaseField {
    private String name;
    private EntityFieldType fieldType;
    /**
     * Stored as Object so a bound can be any value that fits fieldType, such as a number or a
     * date.
     */
    private Object left;
    private boolean leftClosed;
    private Object right;
    private boolean rightClosed;

    /**
     * This shorter form makes both ends open, so with bounds 1 and 10 neither 1 nor 10 is inside
     * the range.
     */
    public RangeField(final boolean negate,
                      final String name,
                      final EntityFieldType type,
                      final Object left,
                      final Object right) {
        this(negate, name, type, left, false, right, false);
    }

    public RangeField(final boolean negate,
                      final String name,
                      final EntityFieldType type,
                      final Object left,
                      final boolean leftClosed,
                      final Object right,
                      final boolean rightClosed) {
        super(negate);
        this.name = name;
        this.fieldType = type;
        // Bounds are stored as given; nothing here checks that left is below right or that they
        // match fieldType.
        this.left = left;
        this.right = right;
        this.leftClosed = leftClosed;
        this.rightClosed = rightClosed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(EntityFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public Object getLeft() {
        return left;
    }

    public void setLeft(Object left) {
        this.left = left;
    }

    public boolean isLeftClosed() {
        return leftClosed;
    }

    public void setLeftClosed(boolean leftClosed) {
        this.leftClosed = leftClosed;
    }

    public Object getRight() {
        return right;
    }

    public void setRight(Object right) {
        this.right = right;
    }

    public boolean isRightClosed() {
        return rightClosed;
    }

    public void setRightClosed(boolean rightClosed) {
        this.rightClosed = rightClosed;
    }
}
