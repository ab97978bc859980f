// Stand-in for the serialization core's DeserializationException.
package org.apache.fory.exception

class DeserializationException(
  message: String,
) : RuntimeException(message)
