package com.jaldeza.delivery.configuration;

import com.jaldeza.delivery.configuration.utils.ConditionUtil;
import com.jaldeza.delivery.configuration.values.StringValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration path written in a small XPath subset: steps separated by '/', each step an element name
 * or {@code Name[@Attribute='value']} to pick the item of a collection by an attribute. Steps are walked
 * from the configuration the path is applied to; a leading '/' changes nothing.
 */
public class XPathConfigurationPath implements ConfigurationPath {

    private static final Pattern STEP = Pattern.compile("([^\\[\\]]+)(?:\\[@([^=\\]]+)=['\"]([^'\"]*)['\"]\\])?");

    private final String path;

    private final List<ConfigurationPathFragment> fragments;

    public XPathConfigurationPath(String path) {
        this.path = ConditionUtil.checkNotNull(path, "The path is required");
        List<ConfigurationPathFragment> steps = new ArrayList<>();
        for (String step : path.split("/")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            Matcher matcher = STEP.matcher(step.trim());
            ConditionUtil.checkArgument(matcher.matches(), "Unsupported step '" + step + "' in path '" + path + "'");
            ConfigurationPathFragmentImpl.Builder builder = new ConfigurationPathFragmentImpl.Builder()
                    .setName(matcher.group(1).trim());
            if (matcher.group(2) != null) {
                builder.setCollectionItem(true).setKey(matcher.group(2).trim()).setValue(new StringValue(matcher.group(3)));
            }
            steps.add(builder.build());
        }
        this.fragments = Collections.unmodifiableList(steps);
    }

    @Override
    public List<ConfigurationPathFragment> getConfigurationPathFragments() {
        return fragments;
    }

    @Override
    public String toString() {
        return path;
    }
}
