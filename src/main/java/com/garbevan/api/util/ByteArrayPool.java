/*
 * Pools 9216-byte arrays for reuse and caches one little-endian ByteBuffer per pooled array.
 * Arrays handed out are tracked in `using` through soft references, putByteArray moves a reference
 * into `avaiable`, and getByteArray reuses one whose array is still alive. Cleared soft references
 * land in referenceQueue, and checkQueue, run first by each public method, drops them from both
 * maps. Lookups by a raw array go through a pooled HashableStrongReference probe that compares
 * equal to a soft reference holding the same array.
 */
package com.garbevan.api.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class ByteArrayPool {
	private static final int BUFFER_SIZE = 9216;
	/**
	 * Holds at most 32 returned references; when full, offer drops the reference, and the array is
	 * then left to the garbage collector.
	 */
	private static ArrayBlockingQueue<HashableSoftReference<byte[]>> avaiable = new ArrayBlockingQueue<HashableSoftReference<byte[]>>(32);
	private static ConcurrentHashMap<HashableSoftReference<byte[]>, HashableSoftReference<byte[]>> using = new ConcurrentHashMap<HashableSoftReference<byte[]>, HashableSoftReference<byte[]>>();
	private static ConcurrentHashMap<HashableSoftReference<byte[]>, ByteBuffer> bufferCache = new ConcurrentHashMap<HashableSoftReference<byte[]>, ByteBuffer>();
	private static ReferenceQueue<byte[]> referenceQueue = new ReferenceQueue<byte[]>();
	
	private static void checkQueue() {
		Reference<? extends byte[]> r;
		while ((r = referenceQueue.poll()) != null) {
			using.remove(r);
			bufferCache.remove(r);
		}
	}
	
	public static byte[] getByteArray() {
		checkQueue();
		HashableSoftReference<byte[]> ref;
		byte[] ret;
		while ((ref = avaiable.poll()) != null) {
			ret = ref.get(); 
			if (ret != null) {
				using.put(ref, ref);
				return ret;
			}
		}
		// Reached when the pool is empty or every pooled array has been reclaimed.
		ret = new byte[BUFFER_SIZE];
		ref = new HashableSoftReference<byte[]>(ret, referenceQueue);
		using.put(ref, ref);
		return ret;
	}
	
	public static void putByteArray(byte[] array) {
		checkQueue();
		HashableStrongReference strRef = HashableStrongReference.getInstance(array);
		// byte[] uses identity equality, so only the exact instance handed out by getByteArray is
		// found; any other array is ignored.
		HashableSoftReference<byte[]> ref = using.remove(strRef);
		if (ref != null) avaiable.offer(ref);
		HashableStrongReference.putInstance(strRef);
	}
	
	public static ByteBuffer getByteBuffer(byte[] array) {
		return getByteBuffer(array, array.length);
	}
	
	public static ByteBuffer getByteBuffer(byte[] array, int limit) {
		checkQueue();
		HashableStrongReference strRef = HashableStrongReference.getInstance(array);
		ByteBuffer buff = bufferCache.get(strRef);
		// A buffer is cached only for arrays currently in `using`; other arrays get a fresh wrap
		// on every call.
		if (buff == null) {
			buff = ByteBuffer.wrap(array);
			HashableSoftReference<byte[]> hRef = using.get(strRef);
			if (hRef != null) {
				bufferCache.put(hRef, buff);
			}
		}
		// The byte order, position and limit are reset on each call, so a cached buffer never
		// carries state from an earlier user; clear sets position 0, then the limit is cut to the
		// given length.
		buff.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buff).clear();
		((Buffer) buff).limit(limit);
		HashableStrongReference.putInstance(strRef);
		return buff;
	}
	
    private static class HashableSoftReference<T> extends SoftReference<T> {
    	private final int hash;
		public HashableSoftReference(T referent, ReferenceQueue<T> q) {
			super(referent, q);
			// The hash is taken while the referent is alive, so the key keeps the same bucket
			// after the GC clears it.
			hash = referent.hashCode();
		}
		
		public int hashCode() {
			return hash;
		}
		
		public boolean equals(Object o) {
			boolean ret = false;
			
			if (o instanceof HashableSoftReference<?>) {
				// Two soft references are equal only when they are the same object.
				if (o == this) ret = true;
			} else if (o instanceof HashableStrongReference) {
				ret = o.equals(this);
			}
			
			return ret;
		}
	}
	
	private static class HashableStrongReference {
		/**
		 * Probe objects are pooled up to 32; each getInstance must be paired with putInstance,
		 * which also drops the held array.
		 */
		private static ArrayBlockingQueue<HashableStrongReference> queue = new ArrayBlockingQueue<HashableStrongReference>(32);
		public Object ref;
		
		public static HashableStrongReference getInstance(Object ref) {
			HashableStrongReference ret = queue.poll();
			if (ret == null) {
				ret = new HashableStrongReference();
			}
			ret.ref = ref;
			return ret;
		}
		
		public static void putInstance(HashableStrongReference ref) {
			ref.ref = null;
			queue.offer(ref);
		}
		
		public boolean equals(Object o) {
			boolean ret = false;
			if (o instanceof HashableStrongReference) {
				if (this == o || ref != null && ref.equals(((HashableStrongReference)o).ref)) {
					ret = true;
				}
			} else if (o instanceof Reference<?>) {
				if (ref != null && ref.equals(((Reference<?>)o).get())) {
					ret = true;
				}
			}
			return ret;
		}
		
		public int hashCode() {
			// For byte[] this is the identity hash, matching the hash stored in
			// HashableSoftReference.
			return ref.hashCode();
		}
	}
}
