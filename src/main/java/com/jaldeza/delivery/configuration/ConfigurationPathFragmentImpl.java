package com.jaldeza.delivery.configuration;

import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.configuration.values.NullValue;

import java.util.Objects;

/**
 * Represents one step (element in the path) for an configuration path. The step mainly contains the  name and
 * discriminator key (if this is a collection) of a configuration fragment.
 * For example, a configuration
 * root:
 * - item1: value1
 * - group1:
 * group2:
 * - name:item2 value: value2
 * - name:item2 value: value3
 * Will be represented with the following paths:
 * - Path = [name:subitems isCollectionItem: true, key: item1, value: valu1]
 * - Path = [name:subitems isCollectionItem: false, key: ]
 * Thus the format for the collection item is more complex (element name + discriminator value). A regular item contains
 * only the name of it.
 * The fact if this item in the collection or not is represented by a flag.
 * These classes are designed to provide uniformity and convenience via path manipulation methods.
 */
public final class ConfigurationPathFragmentImpl implements ConfigurationPathFragment {
    private final String name;
    private final boolean isCollectionItem;
    private final String key;
    private final Value value;

    /**
     * Rules every fragment keeps: the name is non-null and non-empty, and the key is either null
     * or non-empty. The value is never null; absence is a NullValue. The collection flag and the
     * key are checked separately, so a key without the flag and the flag without a key both pass.
     */
    private ConfigurationPathFragmentImpl(final ConfigurationPathFragmentImpl.Builder builder) {
        ConditionUtil.checkNotNull(builder.name, "Step name is required.");
        ConditionUtil.checkArgument(!builder.name.isEmpty(), "Step name can not be empty");
        // An empty key is rejected so that "no key" has only one form, null, which equals and
        // hashCode handle through Objects.
        ConditionUtil.checkArgument(builder.key == null || !builder.key.isEmpty(), "Key must not be empty if specified");
        // The builder starts from a NullValue, so this fails only if setValue(null) was called.
        ConditionUtil.checkNotNull(builder.value, "Value can not be null. In such case use an instance of NullValue");
        this.name = builder.name;
        this.isCollectionItem = builder.isCollectionItem;
        this.key = builder.key;
        this.value = builder.value;
    }

    /**
     * Returns the name of the step. 
     * In general this is an element/nested collection name.
     * For example, for a YAML
     * root:
     *  sub-item1:
     *  sub-item2:
     *   - 1
     *   - 2
     *   - 3
     *  List of object:
     *   - name: A
     *     value: B
     * The names of the steps will be: root, sub-item2, List of object
     * @return a not nullable value.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * A flag if this step represents a collection item.
     * In YAML such are the items prefixed with "-". The key is always
     * a value of the field with name "name".
     * @return TRUE if represents a collection item.
     */
    public boolean isCollectionItem() {
        return this.isCollectionItem;
    }

    /**
     * If this step represents a not nullable collection item, the discriminator key value of this item is stored here.
     * In general, this key is the value of a field with the name "name"
     * @return discriminator key value
     */
    @Override
    public String getKey() {
        return key;
    }

    /**
     * This method should return the value of this fragment. Depending how the path was set up the returned data could be
     * any supported value type. 
     * @return the value of current configuration fragment.
     */
    @Override
    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ConfigurationPathFragmentImpl that = (ConfigurationPathFragmentImpl) o;

        // All four fields take part. Only key may be null here, so only key goes through
        // Objects.equals; the constructor guarantees name and value are non-null.
        if (isCollectionItem != that.isCollectionItem) {
            return false;
        }
        if (!Objects.equals(key, that.key)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        if (!value.equals(that.value)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal fragments hash alike. Example: name "a"
        // (hash 97), a collection item with a null key gives (97*31+1)*31 = 93248 before the value
        // hash is folded in.
        int hashCodeMultiplier = 31;
        int result = name.hashCode();
        result = hashCodeMultiplier * result + (isCollectionItem ? 1 : 0);
        result = hashCodeMultiplier * result + Objects.hashCode(key);
        result = hashCodeMultiplier * result + value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The label is BasicConfigurationStep, not the class name, so look for that text in logs.
        return "BasicConfigurationStep{"
                + "name='" + name + '\''
                + ", isCollectionItem=" + isCollectionItem
                + ", key='" + key + '\''
                + ", value=" + value + '}';
    }

    /**
     * A builder to help build a {@link ConfigurationPathFragment} step. The step is simple build and should contain only the name
     * of the element in the configuration tree and an optional discriminator key, if the name resolves to an repeating
     * element.
     */
    public static class Builder {
        private String name;
        private boolean isCollectionItem = false;
        private String key;
        /**
         * Defaults to NullValue so that build() succeeds without an explicit setValue.
         */
        private Value value = new NullValue();
        /**
         * Sets the configuration item/collection name.
         * @param configName the name of the element/collection. Should not be NULL or empty.
         * @return this instance of the builder that chaining calls is possible.
         */
        public Builder setName(final String configName) {
            this.name = configName;
            return this;
        }

        /**
         * Sets the flag that this element is a item of a collection.
         * @param configIsCollectionItem TRUE if the item is item of a collection.
         * @return this instance of the builder that chaining calls is possible.
         */
        public Builder setCollectionItem(final boolean configIsCollectionItem) {
            this.isCollectionItem = configIsCollectionItem;
            return this;
        }

        /**
         * Sets the discriminator key. If the path pointing to a collection a discriminator key must be specified.
         * @param configKey the key of the element if this is a collection.
         * @return this instance of the builder that chaining calls is possible.
         */
        public Builder setKey(final String configKey) {
            this.key = configKey;
            return this;
        }

        /**
         * Sets the value of current configuration step.
         * @param configValue the value of the element
         * @return this instance of the builder that chaining calls is possible.
         */
        public Builder setValue(final Value configValue) {
            this.value = configValue;
            return this;
        }

        /**
         * Resets all values of the step. For name, a null value will be set.
         * @return this instance of the builder that chaining calls is possible.
         */
        public Builder clearStep(){
            // After a reset, build() throws until setName is called again, because the name is
            // null.
            this.name = null;
            this.isCollectionItem = false;
            this.key = null;
            this.value = new NullValue();
            return this;
        }

        /**
         * Each call creates a new fragment and leaves the builder unchanged, so the builder can be
         * reused. Any broken rule from the constructor surfaces here as an exception.
         */
        public ConfigurationPathFragmentImpl build() {
            return new ConfigurationPathFragmentImpl(this);
        }

    }

}
