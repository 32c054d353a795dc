/*
 * Serves a buffer of encoded records as a sequence of chunks, each holding whole records up to a
 * size limit, and exposes only the current chunk through the read and available methods.
 * splitChunks builds the chunks once at construction. Reads then drain the head chunk, drop it
 * when it is empty and report its bytes to an optional listener. nextStatus turns the head chunk's
 * remaining size and two counters changed by reads into two-byte status words, splitting chunks of
 * 256 bytes or more into 256-byte portions.
 */
package tlv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TlvInputStream extends ByteArrayInputStream {

	public interface ChunkListener {
		void onChunkConsumed(byte[] chunk);
	}

	private int chunkSize;
	private boolean singleTlvPerChunk;
	private List<ByteArrayInputStream> chunks = null;
	/**
	 * Raw bytes of each chunk, in the same order as chunks; entries are removed only when a
	 * listener is set, and the listener is fixed at construction.
	 */
	private List<byte[]> chunkData = null;
	private ChunkListener listener = null;
	/**
	 * remaining counts the bytes left in a chunk of 256 or more once nextStatus starts tracking
	 * it, and pendingLength counts the bytes left in the portion last announced; reads lower both
	 * only while remaining is positive.
	 */
	private int remaining = 0;
	private int pendingLength = 0;

	public TlvInputStream(byte[] buf, boolean includeTailNextChunk, int chunkSize) throws TlvException {
		this(buf, includeTailNextChunk, chunkSize, false, null);
	}

	private void splitChunks(byte[] buf) throws TlvException {
		try {
			List<Tlv> tlvs = Tlv.parseAll(buf);
			chunks = new LinkedList<ByteArrayInputStream>();
			chunkData = new LinkedList<byte[]>();
	
			Iterator<Tlv> iter = tlvs.iterator();
			ByteArrayOutputStream nextChunk = new ByteArrayOutputStream();
	
			while (iter.hasNext()) {
				Tlv nextTlv = iter.next();
				byte[] nextTlvBytes = nextTlv.toBytes();
	
				if (singleTlvPerChunk) {
					nextChunk.write(nextTlvBytes);
					chunkData.add(nextChunk.toByteArray());
					nextChunk = new ByteArrayOutputStream();
					continue;
				}
	
				// Records are grouped until the next one would exceed chunkSize; with chunkSize 10
				// and records of 4, 4 and 5 bytes, the chunks are 8 and 5 bytes, and a record
				// larger than chunkSize on an empty chunk goes alone.
				if (nextChunk.size() + nextTlvBytes.length > chunkSize) {
					// adding this one will go over the edge
					if (nextChunk.size() ==0) {
						nextChunk.write(nextTlvBytes);
						chunkData.add(nextChunk.toByteArray());
						nextChunk = new ByteArrayOutputStream();
						continue;
					}
	
					byte[] ba = nextChunk.toByteArray();
					chunkData.add(ba);
					nextChunk = new ByteArrayOutputStream();
					nextChunk.write(nextTlvBytes);
					continue;
				}
	
				nextChunk.write(nextTlvBytes);
			}
	
			if (nextChunk.size() > 0) {
				chunkData.add(nextChunk.toByteArray());
			}
	
			Iterator<byte[]> bi = chunkData.iterator();
			while (bi.hasNext()) {
				byte[] nextB = bi.next();
				chunks.add(new ByteArrayInputStream(nextB));
			}
		} catch (IOException e) {
			throw new TlvException(e.getMessage());
		}
	}
	
	@Override
	public int available() {
		// Reports only the head chunk, not the total, so a caller sees one chunk at a time.
		if (chunks.size() > 0) {
			ByteArrayInputStream bis = chunks.get(0);
			return bis.available();
		}
		return 0;
	}

	@Override
	public int read() {
		if (chunks.size()>0) {
			ByteArrayInputStream bi = chunks.get(0);
			int value = bi.read();
			if (bi.available() == 0) {
				chunks.remove(0);
				if (listener != null) {
					listener.onChunkConsumed(chunkData.remove(0));
				}
			}
			if (remaining > 0){
				remaining--;
				pendingLength--;
			}
				
			return value;
		}
		return -1;
	}

	public TlvInputStream(byte[] buf, boolean includeTailNextChunk, int chunkSize, boolean singleTlvPerChunk, ChunkListener listener) throws TlvException {
		super(buf);

		this.chunkSize = chunkSize;
		this.singleTlvPerChunk = singleTlvPerChunk;
		if (listener != null) {
			this.listener = listener;
		}
		splitChunks(buf);
	}

	@Override
	public int read(byte b[]) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) {
		if (chunks.size() > 0) {
			ByteArrayInputStream bi = chunks.get(0);
			// Reads never cross into the next chunk, so fewer than len bytes may come back.
			int value = bi.read(b, off, len);
			if (remaining > 0){
				remaining -= value;
				pendingLength -= value;
			}
			if (bi.available() == 0) {
				chunks.remove(0);
				if (listener != null) {
					listener.onChunkConsumed(chunkData.remove(0));
				}
			}
			return value;
		}
		return -1;
	}

	public byte[] nextStatus() {
		if (available() == 0){
			return new byte[] { (byte) 0x90, (byte) 0x00 };
		} else if (pendingLength > 0){
			return new byte[] { (byte) 0x61, (byte) pendingLength };
		} else if(remaining > 0){
			if(remaining >= 256){
				pendingLength = 256;
				return new byte[] { (byte) 0x9f, (byte) 0x00 };
			} else {
				pendingLength = remaining;
				return new byte[]{(byte)0x9f, (byte) remaining};
			}
		} else if (available() < 256){
			return new byte[]{(byte)0x61, (byte) available()};
		} else if (remaining == 0 && available() >= 256){
			// For example, a 300-byte head chunk gives 9F 00 and sets pendingLength to 256; after
			// 256 bytes are read, the next call gives 9F 2C for the last 44.
			remaining = available();
			pendingLength = 256;
			return new byte[]{(byte)0x9f, (byte) 0x00};
		} else {
			return new byte[] {(byte)0x69, (byte) 0x00 };
		}


	}
}
