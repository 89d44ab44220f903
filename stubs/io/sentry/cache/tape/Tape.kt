// Stand-in for the monitoring SDK's file-backed queues: a header of magic and count, no elements read.
package io.sentry.cache.tape

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

interface f<T>

// The empty queue.
class b_2<T> : f<T>

// The queue file [file], open as [raf], holding at most [maxElements].
class i_2(val file: File, val raf: RandomAccessFile, val maxElements: Int, val forceLegacy: Boolean) {
    val size: Int

    init {
        if (raf.length() < HEADER || raf.readInt() != MAGIC) throw IOException("Not a queue file: $file")
        size = raf.readInt()
    }

    companion object {
        private const val MAGIC = 0x51554531
        private const val HEADER = 8L

        fun x(file: File, forceLegacy: Boolean): RandomAccessFile {
            val raf = RandomAccessFile(file, "rwd")
            if (raf.length() == 0L) {
                raf.writeInt(MAGIC)
                raf.writeInt(0)
                raf.seek(0)
            }
            return raf
        }
    }
}

// The object queue over [queueFile], with the [converter] of its elements.
class d_2(val queueFile: i_2, val converter: Any) : f<Any?>
