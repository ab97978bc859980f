// Stand-in for the serialization core's BufferObject: a payload written apart from the main buffer.
package org.apache.fory.serializer

import org.apache.fory.memory.MemoryBuffer

interface BufferObject {
  fun totalBytes(): Int

  fun writeTo(buffer: MemoryBuffer)

  fun toBuffer(): MemoryBuffer
}
