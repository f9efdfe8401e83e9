/*
 * Captures the state of one processing run: the execution, binary and action ids, the verbs, the
 * pipeline and step in progress, and the errors gathered so far. Instances are made only through
 * Builder, either from explicit values or by copying an earlier context. A caller therefore
 * derives a new context, for example one with an extra exception, rather than changing an existing
 * one.
 */
package com.jaldeza.delivery.deployer.impl.model;

import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class BasicProcessingContext implements ProcessingContext
{
	private final String executionId;

	private final String action;

	private final Set<String> verbs;

	private final Optional<Pipeline> currentPipeline;

	private final Optional<Step> currentStep;

	private final List<Throwable> processingExceptions;

	private final String binaryId;

	private BasicProcessingContext(Builder builder)
	{
		this.executionId = builder.executionId;
		this.action = builder.action;
		// Copying into a LinkedHashSet detaches the context from the caller's set while keeping
		// that set's iteration order.
		this.verbs = new LinkedHashSet<>(builder.verbs);
		this.currentPipeline = builder.currentPipeline;
		this.currentStep = builder.currentStep;
		// Takes the builder's list itself, not a copy, and getProcessingExceptions wraps it in a
		// read-only view.
		this.processingExceptions = builder.processingExceptions;
		this.binaryId = builder.binaryId;
	}

	@Override
	public String getExecutionId()
	{
		return executionId;
	}

	@Override
	public String getAction()
	{
		return action;
	}

	@Override
	public Set<String> getVerbs()
	{
		return Collections.unmodifiableSet(verbs);
	}

	@Override
	public String getBinaryId()
	{
		return binaryId;
	}

	@Override
	public Optional<Pipeline> currentPipeline()
	{
		return currentPipeline;
	}

	@Override
	public Optional<Step> currentStep()
	{
		return currentStep;
	}

	@Override
	public List<Throwable> getProcessingExceptions()
	{
		return Collections.unmodifiableList(processingExceptions);
	}

	@Override
	public String toString()
	{
		return "BasicProcessingContext [executionId = " + executionId + ", binaryId = " + binaryId + ", action = " + action
				+ " verbs = " + verbs + ", currentPipeline = " + currentPipeline + ", currentStep = " + currentStep + "]";
	}

	public static class Builder
	{
		private final String executionId;

		private final String action;

		private final Set<String> verbs;

		private final Optional<Pipeline> currentPipeline;

		private final Optional<Step> currentStep;

		private List<Throwable> processingExceptions = new ArrayList<>();

		private final String binaryId;

		public Builder(final String executionId, final String action, final Set<String> verbs,
				final Optional<Pipeline> pipeline, final Optional<Step> step, final String binaryId)
		{
			this.executionId = executionId;
			this.action = action;
			this.verbs = verbs;
			this.currentPipeline = pipeline;
			this.currentStep = step;
			this.binaryId = binaryId;
		}

		/**
		 * Copies every field from an existing context, and the exception list becomes a fresh
		 * ArrayList so additions here leave the old context unchanged. For example, an old context
		 * with one exception plus one addProcessingException call yields a new context with two,
		 * while the old one still reports one.
		 */
		public Builder(final ProcessingContext oldProcessingContext)
		{
			this.executionId = oldProcessingContext.getExecutionId();
			this.action = oldProcessingContext.getAction();
			this.verbs = oldProcessingContext.getVerbs();
			this.currentPipeline = oldProcessingContext.currentPipeline();
			this.currentStep = oldProcessingContext.currentStep();
			this.processingExceptions = new ArrayList<>(oldProcessingContext.getProcessingExceptions());
			this.binaryId = oldProcessingContext.getBinaryId();
		}

		/**
		 * Replaces the whole list, and later addProcessingException calls append to this list, so
		 * it must be mutable.
		 */
		public Builder setProcessingException(List<Throwable> newProcessingExceptions)
		{
			this.processingExceptions = newProcessingExceptions;
			return this;
		}

		public Builder addProcessingException(Throwable exception)
		{
			this.processingExceptions.add(exception);
			return this;
		}

		public BasicProcessingContext build()
		{
			return new BasicProcessingContext(this);
		}
	}
}
