package org.cyvetra.scalligraph.janus

import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper
import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
import org.janusgraph.core.attribute.AttributeSerializer
import org.janusgraph.diskstorage.{ScanBuffer, WriteBuffer}
import org.janusgraph.graphdb.database.serialize.attribute.StringSerializer

/** Stores the JSON objects that some models keep in a property (links, SLA states, custom field values) as their text. */
class ObjectNodeSerializer extends AttributeSerializer[ObjectNode] {
  private val strings = new StringSerializer
  private val mapper  = new ObjectMapper

  override def read(buffer: ScanBuffer): ObjectNode                     = mapper.readTree(strings.read(buffer)).asInstanceOf[ObjectNode]
  override def write(buffer: WriteBuffer, attribute: ObjectNode): Unit = strings.write(buffer, mapper.writeValueAsString(attribute))
}
