/*
 * Runs one command through the actor pipeline and blocks until it finishes. It builds a processing
 * context for the command and asks a newly obtained execution actor to process it. It waits for
 * the BinaryProcessed reply, stops that actor and logs the elapsed milliseconds as a metric line.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.actor

import akka.actor.PoisonPill
import akka.pattern.ask
import akka.util.Timeout
import com.jaldeza.delivery.deployer.actor.spring.ActorProducer
import com.jaldeza.delivery.deployer.api.model.Command
import com.jaldeza.delivery.deployer.api.processing.ProcessingService
import com.jaldeza.delivery.deployer.api.processing.pipeline.{ProcessingContextProvider, StateStore}
import com.jaldeza.delivery.deployer.engine.pipeline.actor.AkkaProcessingService.LOG
import com.jaldeza.delivery.deployer.engine.pipeline.protocol.{BinaryProcessed, ProcessBinary}
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

@Service("AkkaProcessingService")
class AkkaProcessingService @Autowired()(producer: ActorProducer,
                                         stateStore: StateStore,
                                         processingContextProvider: ProcessingContextProvider) extends ProcessingService {
  override def process(command: Command): Boolean = {
    LOG.debug("Handling request: {}", command)
    val processingContext = processingContextProvider.provideProcessingContext(command)

    val start: Long = System.currentTimeMillis()
    // ask needs an implicit Timeout. At 10^9 ms, about 11.5 days, the ask future in practice fails
    // only through a failed reply or through mapTo when the reply is not a BinaryProcessed.
    implicit val timeout: Timeout = Timeout(1000000000L milliseconds)

    // Looks the actor up by its simple class name, so the bean name registered with the producer
    // must match ExecutionActor.
    val executionActor = producer.actorRef(classOf[ExecutionActor].getSimpleName)
    val fut: Future[BinaryProcessed] = ask(executionActor, ProcessBinary(processingContext)).mapTo[BinaryProcessed]
    val binaryProcessed: BinaryProcessed =
      // Waits with no limit on the calling thread. The finally sends PoisonPill both after a reply
      // and after Await throws, so the actor is stopped on either path and the exception still
      // leaves process.
      try Await.result(fut, scala.concurrent.duration.Duration.Inf)
      finally executionActor ! PoisonPill

    val executionTime = System.currentTimeMillis() - start
    LOG.info(s"(metric) type=stepExecutionTime executionId=${command.getExecutionId} elapsed=${executionTime}")

    // Every path that returns normally gives true, and failures come out only as exceptions.
    true
  }
}

object AkkaProcessingService {
  val LOG = LoggerFactory.getLogger(classOf[AkkaProcessingService])
}
