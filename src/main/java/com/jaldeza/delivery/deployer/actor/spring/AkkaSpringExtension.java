/*
 * Lets Akka create actors as Spring beans. Akka calls createExtension once per actor system and
 * gets a SpringExt holding the injected context. SpringExt.props builds Props that name
 * SpringActorProducer together with the context and a bean name. Akka builds that producer and
 * calls produce each time it needs an actor instance, and produce fetches the bean again on each
 * call. The context field must be injected before an actor system first asks for this extension.
 */
package com.jaldeza.delivery.deployer.actor.spring;

import akka.actor.AbstractExtensionId;
import akka.actor.Actor;
import akka.actor.ExtendedActorSystem;
import akka.actor.Extension;
import akka.actor.IndirectActorProducer;
import akka.actor.Props;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Akka extension that creates actors as Spring beans, so the actors get their collaborators
 * injected. Actor beans are prototypes looked up by bean name.
 */
@Component
public class AkkaSpringExtension extends AbstractExtensionId<AkkaSpringExtension.SpringExt> {

    /**
     * Field injection, so this is null until Spring has populated the component.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public SpringExt createExtension(ExtendedActorSystem system) {
        return new SpringExt(applicationContext);
    }

    public static class SpringExt implements Extension {
        private final ApplicationContext applicationContext;

        SpringExt(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        public Props props(String actorBeanName) {
            // Akka builds the producer by reflection from these two arguments, matched to its
            // two-argument constructor.
            return Props.create(SpringActorProducer.class, applicationContext, actorBeanName);
        }
    }

    static class SpringActorProducer implements IndirectActorProducer {
        private final ApplicationContext applicationContext;
        private final String actorBeanName;

        SpringActorProducer(ApplicationContext applicationContext, String actorBeanName) {
            this.applicationContext = applicationContext;
            this.actorBeanName = actorBeanName;
        }

        @Override
        public Actor produce() {
            // Akka requires a new instance on every call, including restarts, so the bean must be
            // scoped to give a fresh object per getBean call.
            return (Actor) applicationContext.getBean(actorBeanName);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends Actor> actorClass() {
            // getType reports the bean's class without creating it; the cast is unchecked because
            // getType returns Class<?>.
            return (Class<? extends Actor>) applicationContext.getType(actorBeanName);
        }
    }
}
