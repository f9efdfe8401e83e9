package com.jaldeza.delivery.configuration.utils;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.configuration.Value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper to extract a property from Configuration
 */
public class ConfigurationPropertyUtils
{
    private static final Logger LOG = LoggerFactory.getLogger( ConfigurationPropertyUtils.class );

    /**
     * A properties configuration is read as a list of child configurations, each holding its
     * property name under this key and its content under CONFIG_VALUE_PROPERTY_VALUE. Changing
     * either constant changes which keys every lookup in this class reads.
     */
    public static final String CONFIG_VALUE_PROPERTY_NAME = "Name";
    public static final String CONFIG_VALUE_PROPERTY_VALUE = "Value";

    /**
     * Returns the non-empty property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @param errorMessage the error message to be thrown if the property not exists or empty
     * @return the String value of the corresponding property
     * @throws ConfigurationException if the property does not exist or is empty
     */
    public static String getNonEmptyStringProperty( Configuration propertiesConfig, String propertyName,
            String errorMessage ) throws ConfigurationException
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        // The error message is required up front, even when the property turns out to be present,
        // so callers must always supply one.
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( errorMessage ), "ConfigurationException error message not provided" );

        Optional<String> stringValue = getStringProperty( propertiesConfig, propertyName );

        // Absent and empty are both rejected. A value of only whitespace is not empty and is
        // returned as is.
        if ( !stringValue.isPresent() || stringValue.get().isEmpty() )
        {
            throw new ConfigurationException( errorMessage );
        }
        return stringValue.get();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the String value of the corresponding property
     */
    public static Optional<String> getStringProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        // A found Value is converted at once, so any exception from the conversion reaches the
        // caller instead of becoming an empty result. The typed getters below follow the same
        // rule.
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asString() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the Long value of the corresponding property
     */
    public static Optional<Long> getLongProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asLong() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the BigInteger value of the corresponding property
     */
    public static Optional<BigInteger> getBigIntegerProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asBigInteger() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the Double value of the corresponding property
     */
    public static Optional<Double> getDoubleProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asDouble() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the BigDecimal value of the corresponding property
     */
    public static Optional<BigDecimal> getBigDecimalProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asBigDecimal() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the Boolean value of the corresponding property
     */
    public static Optional<Boolean> getBooleanProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asBoolean() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the Calendar value of the corresponding property
     */
    public static Optional<Calendar> getDateProperty( Configuration propertiesConfig, String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );
        Optional<Value> propertyValue = getValueProperty( propertiesConfig, propertyName );
        return propertyValue.isPresent() ? Optional.of( propertyValue.get().asDate() ) : Optional.empty();
    }

    /**
     * Returns the property from Properties Configuration
     *
     * @param propertiesConfig the Properties Configuration
     * @param propertyName the name of property to be extracted
     * @return the Value of the corresponding property
     */
    public static Optional<Value> getValueProperty( final Configuration propertiesConfig, final String propertyName )
    {
        ConditionUtil.checkNotNull( propertiesConfig, "Properties configuration not provided" );
        ConditionUtil.checkArgument( !ConditionUtil.isNullOrEmpty( propertyName ), "Property name not provided or empty" );

        try
        {
            // Children are scanned in the order getConfigurations returns them. A child qualifies
            // only if its Name equals propertyName exactly and it also has a Value. A child whose
            // Name matches but has no Value is skipped and later children are tried. With
            // duplicate names the first qualifying child wins. The method reference resolves to
            // the one-argument getValueProperty overload, since the stream holds Configuration
            // elements.
            return propertiesConfig.getConfigurations()
                    .stream()
                    .filter( propConfig -> getNameProperty( propConfig ).isPresent() &&
                            propertyName.equals( getNameProperty( propConfig ).get().asString() ) )
                    .map( ConfigurationPropertyUtils::getValueProperty )
                    .flatMap( ConfigurationPropertyUtils::optionalToStream )
                    .findFirst();

        }
        catch ( ConfigurationException e )
        {
            // Only a failure to list the children lands here. It is logged and turned into empty,
            // so callers cannot tell it from a plain miss, which returns empty from findFirst
            // without logging.
            LOG.error( "property with name '{}' not found in the given Properties Configuration", propertyName );
        }
        return Optional.empty();
    }

    /**
     * Returns Optional Value of the Name property from the given Property Configuration
     *
     * @param propertyConfig the Property Configuration
     * @return the Value of the Name property, represented as Optional
     */
    public static Optional<Value> getNameProperty( final Configuration propertyConfig )
    {
        ConditionUtil.checkNotNull( propertyConfig, "Property configuration not provided" );

        try
        {
            // getValue returns null for an absent key, which ofNullable maps to empty. A read
            // failure is also mapped to empty, so a child that cannot be read is treated as
            // unnamed and skipped by the lookup.
            return Optional.ofNullable( propertyConfig.getValue( CONFIG_VALUE_PROPERTY_NAME ) );
        }
        catch ( ConfigurationException ignored )
        {
        }

        return Optional.empty();
    }

    /**
     * Returns Optional Value of the Value property from the given Property Configuration
     *
     * @param propertyConfig the Property Configuration
     * @return the Value of the Value property, represented as Optional
     */
    public static Optional<Value> getValueProperty( final Configuration propertyConfig )
    {
        // Unlike getNameProperty, a null argument here fails through Objects.requireNonNull with a
        // NullPointerException.
        Objects.requireNonNull( propertyConfig, "Property configuration not provided" );

        try
        {
            // As with Name, an absent key and a failing read both yield empty, so the child is
            // dropped from the lookup.
            return Optional.ofNullable( propertyConfig.getValue( CONFIG_VALUE_PROPERTY_VALUE ) );
        }
        catch ( ConfigurationException ignored )
        {
        }

        return Optional.empty();
    }

    /**
     * Returns Stream of the value from the given Optional value of Properties
     *
     * @param optional the Optional value
     *
     * @param <T> the type parameter
     *
     * @return the Stream of the value from the given Optional value of Properties
     */
    public static <T> Stream<T> optionalToStream( final Optional<T> optional )
    {
        Objects.requireNonNull( optional, "Property configuration not provided" );
        // Turns an Optional into a stream of zero or one element so flatMap can drop empty
        // results.
        return optional.isPresent() ? Stream.of( optional.get() ) : Stream.empty();
    }

    /**
     * Converts Map &lt;String, Value &gt; to Map &lt;String, String &gt; and returns Optional Map value
     *
     * @param configValuesMap the Map &lt;String, Value &gt; value
     * @return the Optional representation of Map &lt;String, String &gt;
     */
    public static Optional<Map<String, String>> getConfigurationAsStringValues( final Map<String, Value> configValuesMap )
    {
        // A null map gives empty rather than an exception.
        if ( configValuesMap != null )
        {
            // Keys come from a map, so they are unique and toMap never sees a duplicate.
            // Collectors.toMap rejects null values with a NullPointerException, so every entry
            // needs a non-null Value whose asString is not null. An empty input gives a present,
            // empty map.
            return Optional.of( configValuesMap
                    .entrySet().stream()
                    .collect( Collectors.toMap( Map.Entry::getKey, strValue -> strValue.getValue().asString()) ) );

        }
        return Optional.empty();
    }
}
