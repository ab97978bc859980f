// Stand-in for the serialization core's ReadContext: the buffer read from and the out-of-band buffers.
package org.apache.fory.context

import org.apache.fory.memory.MemoryBuffer

class ReadContext(
  private val buffer: MemoryBuffer,
  outOfBandBuffers: List<MemoryBuffer>? = null,
) {
  private val outOfBand = outOfBandBuffers?.iterator()

  fun getBuffer(): MemoryBuffer = buffer

  fun isPeerOutOfBandEnabled(): Boolean = outOfBand != null

  fun readBufferObject(): MemoryBuffer = outOfBand!!.next()
}
