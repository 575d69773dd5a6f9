/*
 * A synchronized ring buffer holds encoded video frames, with a list of per-frame metadata. push
 * copies a frame's bytes into one shared ByteBuffer, split across the end if needed, and records
 * its offsets in a FIFO list. pop copies out the oldest frame whole and returns its timestamps,
 * flags, orientation and metrics. After construction, clear or overflow, frames other than
 * parameter sets are dropped until an IDR frame arrives.
 */
package kr.co.dordanor.axrclient

import java.nio.ByteBuffer

class VideoFrameQueue(maxFrameCount: Int, capacity: Int) {
	fun push(
		data: ByteBuffer,
		framets: Long,
		pts: Long,
		type: Int,
		flags: Int,
		orientation: FrameOrientation? = null,
	): Boolean {
		synchronized(this) {
			// Overflow drops every queued frame and re-arms the IDR wait, so decoding restarts
			// cleanly at the next keyframe. One byte stays free, as a full ring would read as empty.
			if (_items.size >= _maxFrameCount || remaining <= data.remaining()) {
				unsafeClear()
				return false
			}

			// Until an IDR frame arrives, only parameter sets are accepted; other frames are dropped.
			if (type != FrameType.ParameterSet.value) {
				if (_waitingIdr) {
					if (type != FrameType.IDR.value)
						return true

					_waitingIdr = false
				}
			}
			val size = data.remaining()
			val first = _last
			_last += data.remaining()
			// Example: with capacity 100, first 90 and size 20, _last becomes 110 and wraps to 10,
			// so bytes go to 90..99 and 0..9. If a frame ends exactly at capacity, _last becomes 0
			// and only the tail copy runs.
			if (_last >= _data.capacity()) {
				// Frame wraps around the end of the ring buffer: copy the tail part, then the head part.
				_last -= _data.capacity()
				ByteBuffer.wrap(_data.array(), _data.arrayOffset() + first, _data.capacity() - first)
					.put(data.duplicate().limit(data.position() + _data.capacity() - first) as ByteBuffer)
				if (_last > 0) {
					ByteBuffer.wrap(_data.array(), _data.arrayOffset(), _last)
						.put(data.duplicate().position(data.position() + _data.capacity() - first) as ByteBuffer)
				}
			} else {
				ByteBuffer.wrap(_data.array(), _data.arrayOffset() + first, _last - first)
					.put(data)
			}
			_items.add(FrameItem(first, _last, size, framets, pts, flags, orientation))
			return true
		}
	}

	fun pop(outbuf: ByteBuffer): FrameInfo? {
		synchronized(this) {
			if (_items.isNotEmpty()) {
				val item = _items[0]
				// A too-small outbuf leaves the frame queued so the caller can retry, but the null
				// is the same as for an empty queue.
				if (outbuf.remaining() < item.size)
					return null
				_items.removeAt(0)
				if (item.first > item.last) {
					outbuf.put(
						_data.array(),
						_data.arrayOffset() + item.first,
						_data.capacity() - item.first
					)
					outbuf.put(_data.array(), _data.arrayOffset(), item.last)
				} else {
					outbuf.put(_data.array(), _data.arrayOffset() + item.first, item.size)
				}
				if (_items.isNotEmpty()) {
					// Moving _first past the popped frame frees its bytes. An empty queue resets
					// both offsets to 0.
					_first = item.last
				} else {
					_first = 0
					_last = 0
				}
				return FrameInfo(item.framets, item.pts, item.flags, item.orientation, item.perfMetrics)
			}
			return null
		}
	}

	private val _data: ByteBuffer = ByteBuffer.allocate(capacity)
	private var _first = 0
	private var _last = 0
	private var _items: MutableList<FrameItem> = arrayListOf()
	val size: Int
		get() = synchronized(this) {
			_items.size
		}
	private val _maxFrameCount: Int = maxFrameCount
	private var _waitingIdr = true

	/**
	 * Example: with capacity 100, first 30 and last 80, 50 bytes are free. With first 80 and last
	 * 30, 50 are free too.
	 */
	private val remaining: Int
		get() {
			return if (_first <= _last) {
				_data.capacity() - (_last - _first)
			} else {
				(_first - _last)
			}
		}

	private data class FrameItem(
		val first: Int,
		val last: Int,
		val size: Int,
		val framets: Long,
		val pts: Long,
		val flags: Int,
		val orientation: FrameOrientation? = null,
	) {
		/**
		 * The enqueue time is recorded when push builds the item.
		 */
		val perfMetrics: FramePerfMetrics = FramePerfMetrics().also { it.enqueued() }
	}

	private enum class FrameType(val value: Int) {
		UNKNOWN(0),
		ParameterSet(1),
		IDR(2),
		NonIDR(3),
	}

	fun waitNextIDR() {
		synchronized(this) {
			// Queued frames stay. Only later pushes are filtered.
			_waitingIdr = true
		}
	}

	fun clear() {
		synchronized(this) {
			unsafeClear()
		}
	}

	private fun unsafeClear() {
		// The caller must hold the instance lock.
		_items.clear()
		_first = 0
		_last = 0
		_waitingIdr = true
	}
}
