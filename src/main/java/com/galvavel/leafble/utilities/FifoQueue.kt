package com.galvavel.leafble.utilities

/**
 * First-in first-out: pop takes from the front and returns null when empty.
 */
class FifoQueue<T>(private val maxSize:Int? = null)
{
	val items = ArrayList<T>()

	fun push(t:T)
	{
		items.add(t)
		// Drop the oldest entry once the optional size limit is exceeded
		maxSize?.let{ max ->
			if (items.size>max)
						pop()
		}
	}

	fun pop():T?
	{
		return if (items.size>0) items.removeAt(0) else null
	}

	fun size():Int
	{
		return items.size
	}

	fun clear()
	{
		items.clear()
	}
}
