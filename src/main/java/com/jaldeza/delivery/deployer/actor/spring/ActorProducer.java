/*
 * Creates Akka actors from Props supplied by the Spring extension of the injected ActorSystem. An
 * actor is made either as a child of a given actor context or as a top-level actor of the system,
 * and can be sent a first message straight away.
 */
package com.jaldeza.delivery.deployer.actor.spring;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActorProducer {

    @Autowired
    private AkkaSpringExtension akkaSpringExtension;

    @Autowired
    private ActorSystem actorSystem;

    /**
     * Spawns a new child actor on every call and then sends it the message with self as sender, so
     * repeated calls never reach an earlier actor.
     */
    public void tell(String actorId, Object message, ActorRef self, ActorContext context) {
        actorRef(actorId, context).tell(message, self);
    }

    public ActorRef actorRef(String actorId, ActorContext context) {
        return context.actorOf(create(actorId));
    }

    public ActorRef actorRef(String actorId) {
        return actorSystem.actorOf(create(actorId));
    }

    public Props create(String actorId) {
        return akkaSpringExtension.get(actorSystem).props(actorId);
    }
}
