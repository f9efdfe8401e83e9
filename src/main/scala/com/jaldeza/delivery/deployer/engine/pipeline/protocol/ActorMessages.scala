/*
 * Message types for processing actors, in request and completion pairs for a binary, a pipeline
 * and a step, each wrapping one ProcessingContext.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.protocol

import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext

//messages at processing actors
sealed trait ProcessingMessage
case class ProcessBinary(processingContext: ProcessingContext) extends ProcessingMessage
case class BinaryProcessed(processingContext: ProcessingContext) extends ProcessingMessage

case class ProcessPipeline(processingContext: ProcessingContext) extends ProcessingMessage
case class PipelineProcessed(processingContext: ProcessingContext) extends ProcessingMessage

case class ProcessStep(processingContext: ProcessingContext) extends ProcessingMessage
case class StepProcessed(processingContext: ProcessingContext) extends ProcessingMessage

case class RetryProcessStep(processingContext: ProcessingContext) extends ProcessingMessage
/**
 * Extends Exception rather than ProcessingMessage, so it is thrown rather than sent, yet it
 * carries the same context as the messages.
 */
case class RetryStepException(processingContext: ProcessingContext) extends Exception
