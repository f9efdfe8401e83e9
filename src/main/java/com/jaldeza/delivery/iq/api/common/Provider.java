/*
 * Two provider constants whose toString gives the lowercase constant name, and of maps such a name
 * back to its constant.
 */
package com.jaldeza.delivery.iq.api.common;

import java.util.stream.Stream;

public enum Provider {
	OPENSEARCH,
	SOLR;

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}

	/**
	 * Matching is case-sensitive, so "SOLR" or null throws IllegalArgumentException.
	 */
	public static Provider of(final String name) {
		return Stream.of(values())
				.filter(p -> p.toString().equals(name))
				.findAny()
				.orElseThrow(() -> new IllegalArgumentException("No provider found with given name: " + name));
	}
}
