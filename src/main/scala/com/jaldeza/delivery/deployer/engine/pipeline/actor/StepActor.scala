/*
 * Runs one pipeline step for each ProcessStep message. It marks the step as in progress, looks up
 * the executable step by the context's pipeline and step ids, runs it, folds any results into the
 * context and stores them, then records the final status and replies StepProcessed to the sender.
 * A failing step either throws RetryStepException carrying a retry context, or rethrows the
 * original exception when the step offers no retry point. The companion holds the logger and joins
 * exception messages into the stored status text.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.actor

import akka.actor.ActorRef
import com.jaldeza.delivery.deployer.actor.spring.ActorProducer
import com.jaldeza.delivery.deployer.api.processing.pipeline._
import com.jaldeza.delivery.deployer.configuration.WorkersConfigurationHolder
import com.jaldeza.delivery.deployer.engine.pipeline.protocol.{ProcessStep, RetryStepException, StepProcessed}
import com.jaldeza.delivery.deployer.engine.pipeline.util.AkkaUtils._
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Service

import scala.collection.JavaConversions._

@Service("StepActor")
@Scope("prototype")
class StepActor @Autowired()
(private[this] val producer: ActorProducer,
 private[this] val stateStore: StateStore,
 private[this] val stepDataStore: StepDataStore,
 private[this] val stepDataProvider: StepDataProvider,
 private[this] val executableStepManager: ExecutableStepFactoryManager,
 private[this] val processingContextProvider: ProcessingContextProvider,
 private[this] val workersConfigurationHolder: WorkersConfigurationHolder) extends DeployerActor {
  import StepActor._
  var origin: Option[ActorRef] = None

  override def receive: Receive = {
    case ProcessStep(processingContext) =>
      LOG.debug(s"Start step '${processingContext.currentStep}' for '${processingContext.getExecutionId}'")
      // Remembers the requester; every new ProcessStep overwrites it.
      origin = Some(sender())
      storeStatus(processingContext, Status.IN_PROGRESS)
      execute(processingContext)

  }

  private def execute(processingContext: ProcessingContext): Unit = {
    var context = processingContext
    val executionIdVal = executionId(context)
    val pipelineIdVal = pipelineId(context)
    val stepIdVal = stepId(context)

    // The Java optional result becomes a Scala Option; a missing step is stored as FAILED but
    // still gets a reply.
    val execStepOpt = toScalaOption(executableStepManager.getStep(pipelineIdVal, stepIdVal))
    execStepOpt match {
      case Some(execStep) =>
        try {
          val start = System.currentTimeMillis()

          val stepResults = execStep.process(context, stepDataProvider)
          // Null results skip evaluation and storage, so the context passes on unchanged.
          if(Option(stepResults).isDefined) {
            context = processingContextProvider.evaluateStepResults(context, stepResults)
            stepDataStore.storeData(executionIdVal, pipelineIdVal, stepIdVal, stepResults)
          }

          // The elapsed time covers processing, evaluation and storage, and is logged only when
          // the step succeeds.
          val executionTime = System.currentTimeMillis() - start
          LOG.debug(s"(metric) type=stepExecutionTime executionIdVal=$executionIdVal pipelineIdVal=$pipelineIdVal stepIdVal=$stepIdVal elapsed=$executionTime")
        } catch {
          case e: Exception =>
            LOG.warn(s"Step '$stepIdVal' for '$executionIdVal' failed with message: $e")
            context = processingContextProvider.addProcessingException(context, e)
            // FAILED is stored before the retry decision, with every recorded exception message
            // joined by semicolons.
            storeStatus(context, Status.FAILED, toStringStackTrace(context))

            val retryPointOpt = toScalaOption(execStep.retryPoint(context))
            retryPointOpt match {
              case Some(retryPoint) =>
                LOG.info(s"Step '$stepIdVal' for '$executionIdVal' can retry at $retryPoint")
                // Compares against the pipeline of the context as received, so a retry point in
                // another pipeline overwrites FAILED with PAUSED.
                if (!retryPoint.getPipelineId.equals(processingContext.currentPipeline.get.getId)) {
                  LOG.debug(s"Step '$stepIdVal' for '$executionIdVal' is PAUSED as retry point is not same.")
                  storeStatus(context, Status.PAUSED, toStringStackTrace(context))
                }
                // Throwing here skips both the SUCCESS status and the StepProcessed reply.
                throw RetryStepException(processingContextProvider.provideRetryProcessingContext(context, retryPoint))
              case None =>
                LOG.error(s"Step '$stepIdVal' for '$executionIdVal' can NOT retry")
                context.getProcessingExceptions.foreach(t => LOG.error(s"Step '$stepIdVal' for '$executionIdVal': ", t))
                throw e
            }
        }
        // Reached only when no exception escaped the try block.
        storeStatus(context, Status.SUCCESS)
      case None =>
        storeStatus(context, Status.FAILED, "No ExecutableStep found")
    }

    // Sent after a success and after a missing step, carrying the possibly updated context.
    sender() ! StepProcessed(context)
  }

  /**
   * The message defaults to null; currentPipeline and currentStep must be defined, or the .get
   * calls throw.
   */
  private def storeStatus(processingContext: ProcessingContext, status: Status, message: String = null): Unit = {
    stateStore.setStepState(
      processingContext.getExecutionId,
      processingContext.currentPipeline.get.getId,
      processingContext.currentStep.get.getId,
      status,
      message)
  }
}

object StepActor {
  private val LOG = LoggerFactory.getLogger(classOf[StepActor])

  /**
   * For example, exception messages "a" and "b" give "a;b", and no exceptions give an empty
   * string.
   */
  def toStringStackTrace(processingContext: ProcessingContext) : String = {
    processingContext.getProcessingExceptions.map(_.getMessage).mkString(";")
  }
}
