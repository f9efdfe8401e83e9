package com.telmerex.configuration;

import com.telmerex.crypto.Crypto;
import com.telmerex.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for resolving environment variables
 */
public class VariableResolverUtil {
    private static final Logger LOG = LoggerFactory.getLogger(VariableResolverUtil.class);

    private static final String VARIABLE_START = "${";
    private static final String VARIABLE_END = "}";
    private static final String HIDDEN_MODIFIER = "*HIDDEN*";

    private VariableResolverUtil() { }

    /**
     * Checks if given param value is in a format: ${PARAM_NAME},
     * and if yes attempts to resolve it by either getting the value from environment variables or JVM system variables.
     * If the value is not found, the param value is returned.
     *
     * <P>There is a possibility to define a default value in the format: ${PARAM_NAME:-*DEFAULT_VALUE*} in which case
     * in case the value can not be resolved, the *DEFAULT_VALUE* is used.
     *
     * @param value The value to resolve in a format ${PARAM_NAME} or a normal string.
     * @return environment or system variable value if available, or given @value parameter.
     */
    public static String resolveValue(final String value) {
        // Only the first "${" and the first "}" after it are considered, so only one placeholder
        // per value is resolved.
        final String variableStatement = getVariableStatement(value);

        if (StringUtils.isEmpty(variableStatement)) {
            return value;
        }

        // The placeholder is rebuilt with its delimiters so it can be replaced as a whole, e.g.
        // "jdbc:${DB_HOST:-localhost}/db" gives "${DB_HOST:-localhost}".
        final String fullStatement = VARIABLE_START + variableStatement + VARIABLE_END;
        // "DB_HOST:-localhost" splits into ["DB_HOST", "localhost"]; a second part of "*HIDDEN*"
        // masks the log output instead of acting as a default.
        final String[] parts = variableStatement.split(":-");

        String resolvedValue = resolveVariable(parts);
        if (resolvedValue == null) {
            // An unresolved placeholder without a default is kept literally, so the result equals
            // the input.
            resolvedValue = fullStatement;
        }

        // Every occurrence of the same placeholder text is replaced, not only the first.
        final String result = value.replace(fullStatement, resolvedValue);

        // just for log
        final boolean isHidden = shouldBeHidden(parts);
        // The hidden flag affects only this log line; the returned value is never masked.
        LOG.debug("Found parameter: {}. Resolved value: {}", value, isHidden ? "<hidden>" : resolvedValue);

        return result;
    }

    /**
     * Extracts environment variable statement from the configuration parameter value.
     *
     * @param value The value to resolve in a format ${PARAM_NAME} or a normal string.
     * @return environment or system variable statement. For example: DB_USER if input value = "${DB_USER}".
     */
    private static String getVariableStatement(final String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        final int startIndex = value.indexOf(VARIABLE_START);
        if (startIndex < 0) {
            return null;
        }

        final int endIndex = value.indexOf(VARIABLE_END, startIndex);
        if (endIndex < 0) {
            return null;
        }

        // "a${B}c" gives startIndex 1 and endIndex 4, returning "B"; "${}" returns "", which the
        // caller treats as no variable.
        return value.substring(startIndex + VARIABLE_START.length(), endIndex);
    }

    /**
     * Resolves a variable statement
     * @param parts variable statement
     * @return resolved value if found, otherwise null.
     */
    private static String resolveVariable(final String[] parts) {
        // A statement made only of separators, e.g. "${:-}", splits into an empty array because
        // split drops trailing empty strings.
        if (parts.length < 1) {
            return null;
        }

        final String variableName = parts[0];
        String result = getEnvironmentVariable(variableName);

        return result != null ? result : getDefaultValue(parts);
    }

    /**
     * Using given variable name tries to find the value of this variable in environment variables and if not found in system variables.
     * @param variableName variable name, such as: "DB_CONNECTIONSTRING"
     * @return variable value if found, otherwise null.
     */
    public static String getEnvironmentVariable(String variableName) {
        // Environment variables take precedence over JVM system properties of the same name.
        String result = System.getenv(variableName);

        if (result == null) {
            result = System.getProperty(variableName);
        }

        return result;
    }

    /**
     * Looks for the property in the property file. If file or property is not found, null is returned.
     * @param propertyFilePath property file path
     * @param propName property name
     * @return property value if both property file and property itself are available, otherwise null.
     */
    public static String getPropertyFromPropertiesFile(final String propertyFilePath, final String propName) {
        // The path is resolved as a class path resource, not a file system path; a missing
        // resource yields null.
        try (InputStream applicationPropertiesInputStream = VariableResolverUtil.class.getClassLoader().getResourceAsStream(propertyFilePath)) {
            if (applicationPropertiesInputStream != null) {
                final Properties properties = new Properties();
                properties.load(applicationPropertiesInputStream);
                return (String) properties.get(propName);
            }
        } catch (IOException ex) {
            // Only read failures are caught; a missing property returns null without logging.
            LOG.warn("Unable to read {} from {} file", propName, propertyFilePath);
        }
        return null;
    }

    public static String getEnvironmentVariableAndDecrypt(final String variableName) {
        final String environmentVariable = VariableResolverUtil.getEnvironmentVariable(variableName);
        try {
            return Crypto.decryptIfNecessary(environmentVariable);
        } catch (GeneralSecurityException e) {
            // Only the variable name is logged, never its value.
            LOG.warn("Unable to decrypt value of environment variable: {}", variableName);
        }
        return null;
    }

    private static String getDefaultValue(final String[] parts) {
        if (parts.length  > 1) {
            final String defaultValue = parts[1];

            // The comparison ignores case, so "${PWD:-*hidden*}" has no default and resolves to
            // null when PWD is unset.
            if (!HIDDEN_MODIFIER.equalsIgnoreCase(defaultValue)) {
                return defaultValue;
            }
        }

        return null;
    }

    private static boolean shouldBeHidden(final String[] parts) {
        // Any part, including the variable name itself, can mark the value as hidden.
        for (String part : parts) {
            if (HIDDEN_MODIFIER.equalsIgnoreCase(part)) {
                return true;
            }
        }

        return false;
    }
}
