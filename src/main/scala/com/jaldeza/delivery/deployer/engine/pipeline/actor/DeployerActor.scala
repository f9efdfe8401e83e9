/*
 * Base trait for pipeline actors. Any Exception or Error from a child actor is escalated to this
 * actor's own supervisor instead of being handled here. Helpers read execution, pipeline and step
 * ids from a processing context, and they return fixed UNKNOWN-* placeholders when the context or
 * its current pipeline or step is missing.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.actor

import akka.actor.SupervisorStrategy.Escalate
import akka.actor.{Actor, ActorLogging, OneForOneStrategy, SupervisorStrategy}
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext

trait DeployerActor extends Actor with ActorLogging {
  val UNKNOWN_EXECUTION = "UNKNOWN-EXECUTION"
  val UNKNOWN_PIPELINE = "UNKNOWN-PIPELINE"
  val UNKNOWN_STEP = "UNKNOWN-STEP"

  /**
   * One-for-one only decides for the failing child. Escalate then passes the failure up, so this
   * actor itself fails under its parent's strategy.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case e: Exception => Escalate
    case e: Error => Escalate
  }

  protected val defaultProcessingException = new ProcessingException("Unknown Exception")

  /**
   * The implicit Option lets subclasses write executionId with a context in implicit scope. For
   * example, None yields "UNKNOWN-EXECUTION".
   */
  protected def executionId(implicit processingContext: Option[ProcessingContext]): String = {
    processingContext match {
      case Some(pc) => executionId(pc)
      case None => UNKNOWN_EXECUTION
    }
  }

  protected def executionId(processingContext: ProcessingContext): String = processingContext.getExecutionId

  protected def pipelineId(implicit processingContext: Option[ProcessingContext]): String = {
    processingContext match {
      case Some(pc) => pipelineId(pc)
      case None => UNKNOWN_PIPELINE
    }
  }

  /**
   * currentPipeline returns an Optional. An empty one gives "UNKNOWN-PIPELINE" instead of calling
   * get, which would throw.
   */
  protected def pipelineId(processingContext: ProcessingContext): String = {
    if (processingContext.currentPipeline().isPresent) {
      return processingContext.currentPipeline().get().getId
    }
    UNKNOWN_PIPELINE
  }

  protected def stepId(implicit processingContext: Option[ProcessingContext]): String = {
    processingContext match {
      case Some(pc) => stepId(pc)
      case None => UNKNOWN_STEP
    }
  }

  /**
   * This follows the pipelineId pattern on currentStep, so an absent step gives "UNKNOWN-STEP".
   */
  protected def stepId(processingContext: ProcessingContext): String = {
    if (processingContext.currentStep().isPresent) {
      return processingContext.currentStep().get().getId
    }
    UNKNOWN_STEP
  }

}
