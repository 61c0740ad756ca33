package com.dalberix.mobile.youtube

import java.io.File
import java.io.RandomAccessFile

object FileSegment {
    /** Reads exactly [length] bytes of [file] starting at [offset] into [dest]. */
    fun readExactly(file: File, offset: Long, length: Int, dest: ByteArray) =
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            var read = 0
            // read may return fewer bytes than asked, so this loops. dest must hold at least
            // length bytes.
            while (read < length) {
                val n = raf.read(dest, read, length - read)
                require(n > 0) { "unexpected EOF at offset ${offset + read}" }
                read += n
            }
        }
}
