/*
 * Converts a Java Optional to a Scala Option, mapping a null Optional to None.
 */
package com.jaldeza.delivery.deployer.engine.pipeline.util

import java.util

object AkkaUtils {

  def toScalaOption[T](javaOptional: util.Optional[T]): Option[T] = {
    if (javaOptional != null && javaOptional.isPresent) {
      Some(javaOptional.get())
    } else None
  }
}
