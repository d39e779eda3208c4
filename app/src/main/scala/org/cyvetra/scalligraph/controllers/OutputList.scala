package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.Source

/** A list that is streamed to the client, with its total size when it is asked for. */
case class OutputList[O](values: Source[O, Any], total: Option[Long])
