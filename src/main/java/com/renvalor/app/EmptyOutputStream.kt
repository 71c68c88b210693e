/*
 * An OutputStream whose write overloads all return without storing or forwarding the bytes they
 * are given.
 */
package com.renvalor.app

import java.io.OutputStream

/**
 * 空输出流，丢弃所有写入的数据
 */
class EmptyOutputStream : OutputStream() {
    override fun write(b: Int) {
        // 空方法，不执行任何操作
    }

    override fun write(b: ByteArray) {
        // 空方法，不执行任何操作
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // 空方法，不执行任何操作
    }
}
