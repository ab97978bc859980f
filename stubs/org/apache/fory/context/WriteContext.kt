// Stand-in for the serialization core's WriteContext: the buffer written to and the out-of-band callback.
package org.apache.fory.context

import org.apache.fory.memory.MemoryBuffer
import org.apache.fory.serializer.BufferObject

class WriteContext(
  private val buffer: MemoryBuffer,
  private val bufferCallback: ((BufferObject) -> Unit)? = null,
) {
  fun getBuffer(): MemoryBuffer = buffer

  fun getBufferCallback(): ((BufferObject) -> Unit)? = bufferCallback

  fun writeBufferObject(bufferObject: BufferObject) {
    bufferCallback?.invoke(bufferObject)
  }
}
