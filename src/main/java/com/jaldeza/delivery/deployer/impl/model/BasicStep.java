/*
 * Describes one pipeline step as an id, a factory name and a configuration. It is assembled
 * through a builder that requires only the id, and factory and configuration stay null unless they
 * are set.
 */
package com.jaldeza.delivery.deployer.impl.model;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;

/**
 * Basic {@link Step} implementation
 */
public class BasicStep implements Step
{
	private final String id;

	private final String factory;

	private final Configuration configuration;

	private BasicStep(Builder builder)
	{
		this.id = builder.id;
		this.factory = builder.factory;
		this.configuration = builder.configuration;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getFactory()
	{
		return factory;
	}

	@Override
	public Configuration getConfiguration()
	{
		return configuration;
	}

	@Override
	public String toString()
	{
		return "BasicStep [id=" + id + ", factory=" + factory + "]";
	}

	/**
	 * The setters return the builder so calls chain, as in new Builder("s1").factory(f).build(),
	 * and each build() makes a new step from the current values.
	 */
	public static class Builder
	{
		private final String id;

		private String factory;

		private Configuration configuration;

		public Builder(final String id)
		{
			this.id = id;
		}

		public Builder factory(String newFactory)
		{
			factory = newFactory;
			return this;
		}

		public Builder configuration(Configuration newConfiguration)
		{
			configuration = newConfiguration;
			return this;
		}

		public BasicStep build()
		{
			return new BasicStep(this);
		}
	}
}
