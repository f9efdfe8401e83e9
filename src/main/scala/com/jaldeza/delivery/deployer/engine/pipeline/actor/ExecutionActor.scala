/*
 * Drives one deployment by running its pipelines one after another through child actors. A
 * ProcessBinary message records the context and the requesting sender, marks the execution
 * IN_PROGRESS and calls execute, which hands the current pipeline to a PipelineActor obtained from
 * the producer, with this actor as sender. Each PipelineProcessed reply swaps in the context
 * returned by the provider and calls execute again. Once no current pipeline remains, SUCCESS is
 * stored and BinaryProcessed goes back to the original sender. A child failure is caught by the
 * supervisor strategy, which stores FAILED when a context exists, forwards the failure to that
 * sender and stops the child.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.actor

import akka.actor.Status.Failure
import akka.actor.SupervisorStrategy.Stop
import akka.actor.{ActorRef, OneForOneStrategy, SupervisorStrategy}
import com.jaldeza.delivery.configuration.utils.CollectionUtil.getLast
import com.jaldeza.delivery.deployer.actor.spring.ActorProducer
import com.jaldeza.delivery.deployer.api.processing.pipeline.Status.{FAILED, IN_PROGRESS, SUCCESS}
import com.jaldeza.delivery.deployer.api.processing.pipeline.{ProcessingContext, ProcessingContextProvider, StateStore, Status}
import com.jaldeza.delivery.deployer.engine.pipeline.protocol._
import com.jaldeza.delivery.deployer.engine.pipeline.util.AkkaUtils.toScalaOption
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Service
/**
  * Top level Execution Actor.
  *
  * @param producer                  Actor producer to produce processing actor beans.
  * @param stateStore                State store to save deployment states.
  * @param processingContextProvider Processing Context provider.
  */
@Service("ExecutionActor")
@Scope("prototype")
class ExecutionActor @Autowired()(private[this] val producer: ActorProducer,
                                  private[this] val stateStore: StateStore,
                                  private[this] val processingContextProvider: ProcessingContextProvider) extends DeployerActor {

  /**
   * Sender of ProcessBinary; both the success reply and the forwarded failure go to it, so it is
   * set before the first pipeline is dispatched.
   */
  var origin: Option[ActorRef] = None
  implicit var processingContextOpt: Option[ProcessingContext] = None

  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy(loggingEnabled = false) {
    case ex: Throwable =>
      {
        // For a RetryStepException the message comes from getLast over the context's processing
        // exceptions, with defaultProcessingException as fallback; any other throwable contributes
        // its own message.
        val message = if (ex.isInstanceOf[RetryStepException]) getLast(ex.asInstanceOf[RetryStepException].processingContext.getProcessingExceptions.iterator, defaultProcessingException).getMessage else ex.getMessage
        processingContextOpt match {
          case Some(_) => storeStatus(FAILED, s"Failed to deploy '${executionId}' because of '$message'")
          case None => ExecutionActor.LOG.warn("Unable to update execution state - no valid processing context was found.")
        }
        origin.get ! Failure(ex)
        Stop
      }
  }

  override def receive: Receive = {
    case ProcessBinary(context) => processingContextOpt = Some(context)
      ExecutionActor.LOG.info(s"Started deployment for execution '$executionId'")
      origin = Some(sender())
      storeStatus(IN_PROGRESS)
      // Start processing the first pipeline
      execute()
    case PipelineProcessed(context) =>
      ExecutionActor.LOG.debug(s"Pipeline '${context.currentPipeline}' for execution ${context.getExecutionId} processed")
      // The provider builds the context that execute inspects, so its currentPipeline decides
      // whether another pipeline runs or the deployment finishes.
      processingContextOpt = Some(processingContextProvider.provideProcessingContext(context))
      execute()
  }

  /**
    * Execute deployment.
    *
    */
  private def execute(): Unit = {
    toScalaOption(processingContextOpt.get.currentPipeline) match {
      case Some(_) =>
        // process pipeline
        producer.tell(classOf[PipelineActor].getSimpleName, ProcessPipeline(processingContextOpt.get), context.self, context)
      case None =>
        // success
        storeStatus(SUCCESS)
        origin.get ! BinaryProcessed(processingContextOpt.get)
    }
  }

  /**
    * Store deployer state.
    *
    * @param status  State status.
    * @param message Optional message to be stored.
    */
  def storeStatus(status: Status, message: String = null): Unit = stateStore.setExecutionState(executionId, status, message)

}

object ExecutionActor {
  val LOG: Logger = LoggerFactory.getLogger(classOf[ExecutionActor])
}
