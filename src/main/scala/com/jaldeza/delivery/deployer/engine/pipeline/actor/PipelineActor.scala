/*
 * Runs a pipeline one step at a time, handing each current step to a StepActor made through the
 * producer and moving on when that child replies with StepProcessed. A ProcessPipeline message
 * records the requester and the context, marks the pipeline IN_PROGRESS in the state store, and
 * starts the loop. When no current step remains, SUCCESS is stored and PipelineProcessed goes back
 * to the requester. Failures arrive through the supervisor strategy: a RetryStepException
 * reschedules the pipeline to this actor after the configured interval until the retry limit is
 * passed, and any other exception stores FAILED.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.actor

import akka.actor.SupervisorStrategy.Stop
import akka.actor._
import com.jaldeza.delivery.configuration.utils.CollectionUtil
import com.jaldeza.delivery.deployer.actor.spring.ActorProducer
import com.jaldeza.delivery.deployer.api.processing.pipeline.{ProcessingContext, ProcessingContextProvider, StateStore, Status}
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder
import com.jaldeza.delivery.deployer.engine.pipeline.protocol._
import com.jaldeza.delivery.deployer.engine.pipeline.util.AkkaUtils
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Service

import scala.concurrent.duration._

/**
 * Actor that runs a pipeline step by step and handles step retries.
 * Store every status to the state store.
 */
@Service("PipelineActor")
@Scope("prototype")
class PipelineActor @Autowired()(producer: ActorProducer, stateStore: StateStore, processingContextProvider: ProcessingContextProvider,
                                 workersConfigurationHolder: WorkersConfigurationHolder) extends DeployerActor {

  /**
   * Sender of the starting ProcessPipeline; execute and the retry schedule call get on it, so it
   * must be set before any step reply or failure arrives.
   */
  var origin: Option[ActorRef] = None
  implicit var processingContextOpt: Option[ProcessingContext] = None
  /**
   * Counts RetryStepExceptions since the last finished step; only StepProcessed resets it, so a
   * rescheduled ProcessPipeline keeps the count.
   */
  var stepRetryCounter: Int = 0

  override def supervisorStrategy: SupervisorStrategy =
    OneForOneStrategy(loggingEnabled = false) {
      case ex: RetryStepException =>
        val retryProcessingContext = ex.processingContext
        PipelineActor.LOG.debug(s"Received RetryStepException for original '${processingContextOpt.get}'. Will try to retry with retryProcessingContext: ${retryProcessingContext}")
        // This check also increments the counter.
        if (maxRetriesExceeded()) {
          val lastException = CollectionUtil.getLast(retryProcessingContext.getProcessingExceptions.iterator(), defaultProcessingException)
          PipelineActor.LOG.warn(s"Maximum retries exceeded. Failed to execute stepId: '${stepId(processingContextOpt)}', pipelineId: '${pipelineId(processingContextOpt)}', for executionId: '${executionId(processingContextOpt)}', because of: '${lastException.getMessage}'")
          //set status of PipelineExecution to FAILED
          storeStatus(Status.FAILED, s"${lastException.getMessage}")
          super.supervisorStrategy.decider.apply(lastException)
        } else {
          PipelineActor.LOG.debug(s"Retry attempt: ${stepRetryCounter} for execution id '${executionId(processingContextOpt)}'")
          // A different pipeline id in the failing context marks this pipeline PAUSED before the
          // retry is scheduled.
          if (!retryProcessingContext.currentPipeline.get.getId.equals(processingContextOpt.get.currentPipeline.get.getId)) {
            //if currently failed pipeline is a nested one set status of parent pipeline as PAUSED
            storeStatus(Status.PAUSED, s"Setting status of Pipeline as PAUSED for executionId:'${executionId(processingContextOpt)}' ")
          }
          // Sending with origin as sender means the retried ProcessPipeline sets origin back to
          // the same requester; the failed child is then stopped.
          context.system.scheduler.scheduleOnce(workersConfigurationHolder.getRetriesInterval millis, self, ProcessPipeline(retryProcessingContext))(context.system.dispatcher, origin.get)
          Stop
        }
      case ex =>
        processingContextOpt match {
          case Some(_) =>
            storeStatus(Status.FAILED, s"Failed to execute pipelineId: '${pipelineId(processingContextOpt)}' for '${executionId(processingContextOpt)}' because of ${ex.getMessage}")
          case None =>
            PipelineActor.LOG.warn(s"Unable to update execution state - no valid processing context was found.")
        }
        // The status is stored first, then the inherited strategy's decider picks the directive.
        super.supervisorStrategy.decider.apply(ex)
    }

  override def receive: Receive = {
    case processPipeline: ProcessPipeline =>
      processingContextOpt = Some(processPipeline.processingContext)
      PipelineActor.LOG.debug(s"Start pipeline '${pipelineId(processingContextOpt)}' for '${executionId(processingContextOpt)}'.")
      origin = Some(sender())
      storeStatus(Status.IN_PROGRESS)
      execute()
    case stepProcessed: StepProcessed => //finish off step
      PipelineActor.LOG.debug(s"Step '${stepId(stepProcessed.processingContext)}' of pipelineId: '${pipelineId(stepProcessed.processingContext)}' for '${executionId(stepProcessed.processingContext)}' processed.")
      // The provider builds the next context from the one the step returned, and that decides
      // which step execute finds next.
      processingContextOpt = Some(processingContextProvider.provideProcessingContext(stepProcessed.processingContext))
      stepRetryCounter = 0
      execute()
  }

  private def execute(): Unit = {
    if (AkkaUtils.toScalaOption(processingContextOpt.get.currentStep()).isDefined)
      producer.tell(classOf[StepActor].getSimpleName, ProcessStep(processingContextOpt.get), context.self, context)
    else {
      storeStatus(Status.SUCCESS)
      origin.get ! PipelineProcessed(processingContextOpt.get)
    }
  }

  /**
   * message is null when only a status is reported.
   */
  def storeStatus(status: Status, message: String = null): Unit =
    stateStore.setPipelineState(executionId(processingContextOpt), pipelineId(processingContextOpt), status, message)

  /**
   * With a limit of 3, calls one to three return false and the fourth returns true, so a step is
   * retried three times before FAILED is stored.
   */
  def maxRetriesExceeded(): Boolean = {
    stepRetryCounter += 1
    stepRetryCounter > workersConfigurationHolder.getMaxRetries
  }
}

object PipelineActor {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[PipelineActor])
}
