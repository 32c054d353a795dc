/*
 * Pairs a start and end Date with a byte array, all fixed at construction; the getters return the
 * stored references unchanged.
 */
package database;

import java.util.Date;

public class ValidityWindow {
	private Date start;
	private Date end;
	private byte[] data;

	public ValidityWindow(Date start, Date end, byte[] data) {
		this.start = start;
		this.end = end;
		this.data = data;
	}

	public Date getEnd() {
		return end;
	}

	public Date getStart() {
		return start;
	}

	public byte[] getData() {
		return data;
	}
}
