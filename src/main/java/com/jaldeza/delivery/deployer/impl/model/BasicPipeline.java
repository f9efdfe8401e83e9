/*
 * Holds a pipeline's id, its action and verb sets and its ordered step list, and hands each
 * collection out only as a read-only view.
 */
package com.jaldeza.delivery.deployer.impl.model;

import com.jaldeza.delivery.deployer.api.processing.pipeline.Pipeline;
import com.jaldeza.delivery.deployer.api.processing.pipeline.Step;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Basic implementation of {@link Pipeline}
 */
public class BasicPipeline implements Pipeline
{
	private final String id;

	private final Set<String> actions;

	private final Set<String> verbs;

	private final List<Step> steps;

	/**
	 * The three collections are kept by reference and not copied, so later changes by whoever
	 * passed them in still show through the getters.
	 */
	public BasicPipeline(String id, final Set<String> actions, final Set<String> verbs, final List<Step> steps)
	{
		this.id = id;
		this.actions = actions;
		this.verbs = verbs;
		this.steps = steps;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public Set<String> getActions()
	{
		return Collections.unmodifiableSet(actions);
	}

	@Override
	public Set<String> getVerbs()
	{
		return Collections.unmodifiableSet(verbs);
	}

	@Override
	public List<Step> getSteps()
	{
		return Collections.unmodifiableList(steps);
	}

	@Override
	public String toString()
	{
		// The step list is left out of this text.
		return "BasicPipeline [id=" + id + ", actions=" + actions + ", verb=" + verbs + "]";
	}
}
