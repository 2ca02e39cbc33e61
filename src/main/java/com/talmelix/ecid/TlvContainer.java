package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A TLV (Tag, Length, Value) packet container. A packet is essentially a
 * sequence of tagged elements. Each tagged element contains contents of some
 * type.
 */
public class TlvContainer implements Constants {
	/** Maps an element TAG to the class that implements it */
	private static HashMap TAG_CLASSES = null;
	static {
		TAG_CLASSES = new HashMap();
		TAG_CLASSES.put(1, TaggedByteArray.class);
		TAG_CLASSES.put(2, TTHeader.class);
		TAG_CLASSES.put(3, TaggedByteArray.class);
		TAG_CLASSES.put(4, TTServerAddressIpv4.class);
		TAG_CLASSES.put(5, TTServerAddressIpv6.class);
		TAG_CLASSES.put(6, TTCacheIdentity.class);
		TAG_CLASSES.put(7, TTPhoneAndRow.class);
		TAG_CLASSES.put(8, TaggedString.class);
		TAG_CLASSES.put(9, TaggedString.class);
		TAG_CLASSES.put(10, TaggedString.class);
		TAG_CLASSES.put(11, TaggedString.class);
		TAG_CLASSES.put(12, TaggedByteArray.class);
		TAG_CLASSES.put(13, TaggedString.class);
		TAG_CLASSES.put(14, TTAckStatus.class);
	};

	final static byte[] DEFAULT_NONCE = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89,
			(byte) 0xab, (byte) 0xcd, (byte) 0xef, 0x01, 0x23, 0x45, 0x67,
			(byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };

	final static byte[] ZERO_ROUTING_ADDR = { 0, 0, 0, 0, 0, 0 };

	/** Write side of stream */
	SeekableDataOutputStream writer = null;
	/** Read side of stream */
	SeekableDataInputStream reader = null;
	/** Elements parsed from a packet, or used to create a packet */
	ArrayList elements = new ArrayList();

	/**
	 * Read the next element. This method will leave the read position at the
	 * byte following the element.
	 * 
	 * @return - the element
	 * @throws IOException
	 */
	protected TlvTaggedType readElement() throws IOException {
		TlvTaggedType type = null;
		int t = readLength();
		int len = readLength();
		int anchor = reader.getPosition();
		int limit = anchor + len;
		if (limit > reader.getData().length) {
			throw new IOException("Tagged value " + t + " len " + len
					+ " at " + reader.getPosition()
					+ " extends beyond packet length "
					+ reader.getData().length);
		}
		type = createElement(t, null);
		if (type != null) {
			type.m_length = len;
			type.m_offset = reader.getPosition();
			type.readContents();
		}
		reader.seek(limit);
		return type;
	}

	/**
	 * Read a tag or length; 255 introduces a two byte value
	 * 
	 * @return
	 * @throws IOException
	 */
	int readLength() throws IOException {
		int t = reader.readUnsignedByte();
		if (t == 255) {
			t = reader.readUnsignedByte();
			int b = reader.readUnsignedByte();
			t = (t << 8) | b;
		}
		return t;
	}

	public void logDebug(String msg) {
		Log.d("TlvContainer", msg);
	}

	public void logWarning(String msg, Exception e) {
		Log.w("TlvContainer", msg, e);
	}

	TlvTaggedType findByType(int type) {
		Iterator iterator = elements.iterator();
		while (iterator.hasNext()) {
			TlvTaggedType iElement = (TlvTaggedType) iterator.next();
			if (iElement.m_type == type)
				return iElement;
		}
		return null;
	}

	/**
	 * Create an element with the given value
	 * 
	 * @param type
	 *            - type which maps to an element implementation
	 * @param tlvClass
	 *            optional - if non-null, type must match this class
	 * @return the object
	 */
	protected TlvTaggedType createElement(int type, Class tlvClass) {
		TlvTaggedType obj = null;
		try {
			Class found = (Class) TAG_CLASSES.get(type);
			if (found != null) {
				found = found.asSubclass(TlvTaggedType.class);
				Class maybeMatch = found;
				if ((tlvClass == null) || (maybeMatch == tlvClass)) {
					obj = (TlvTaggedType) found.getConstructor(
							new Class[] { TlvContainer.class }).newInstance(
							new Object[] { this });
					obj.init(type);
				}
			} else {
				obj = null;
			}
		} catch (Exception e) {
			logWarning("Tried to instantiate object for TAG "
					+ Integer.toHexString(type), e);
		}
		return obj;
	}

	/**
	 * Parse a packet.
	 * 
	 * @param packet
	 * @return true if parsed properly
	 */
	public boolean parsePacket(byte[] packet, int start, int len) {
		boolean parsedOk = false;
		if (packet == null || len < 29) {
			return false;
		}
		int limit = start + len;
		elements = new ArrayList();
		try {
			reader = SeekableDataInputStream.wrap(packet);
			reader.seek(start);
			while (reader.getPosition() < limit) {
				TlvTaggedType element = readElement();
				if (element != null) {
					elements.add(element);
				}
			}
			parsedOk = true;
		} catch (Exception e) {
			logWarning("Exception parsing packet ", e);
		}
		return parsedOk;
	}

	/**
	 * Calculate / verify the signature
	 * 
	 * @param nonce
	 * @return true if the signature matches, false otherwise
	 */
	boolean verifySignature(byte[] nonce, String inSignature) {
		boolean verified = false;
		if (reader != null && elements != null && elements.size() >= 2) {
			TlvTaggedType e = (TlvTaggedType) elements.get(0);
			int t = e.m_type;
			if (t == 1) {
				TaggedByteArray sig = (TaggedByteArray) elements.get(0);
				byte[] digest = sig.m_value;
				verified = true;
				if (nonce != null || !Arrays.equals(digest, DEFAULT_NONCE)) {
					int start = sig.m_offset + sig.m_length;
					int len = reader.getData().length - start;
					byte[] digest2 = EcidUtils.md5Digest(reader.getData(), start,
							len, nonce);
					if (!Arrays.equals(digest, digest2)) {
						verified = false;
					}
				}
			}
		}
		return verified;
	}

	/** Quick Methods */
	/** Reset the output stream */
	public void resetWriter() {
		writer = SeekableDataOutputStream.create();
	}

	/** Add an element */
	public TlvTaggedType addElement(int type) {
		TlvTaggedType obj = createElement(type, null);
		if (obj != null) {
			elements.add(obj);
		}
		return obj;
	}

	/** Add a tagged byte array to the packet */
	public TaggedByteArray addByteArray(int type) {
		TaggedByteArray element = (TaggedByteArray) createElement(type,
				TaggedByteArray.class);
		if (element != null) {
			elements.add(element);
		}
		return element;
	}

	public TaggedString addString(int type) {
		TaggedString element = (TaggedString) createElement(type,
				TaggedString.class);
		if (element != null) {
			elements.add(element);
		}
		return element;
	}

	TaggedString getStringElement(int type) {
		TaggedString s = null;
		TlvTaggedType element = findByType(type);
		if (element instanceof TaggedString) {
			s = (TaggedString) element;
		}
		return s;
	}

	String getStringValueOf(int type) {
		String s = null;
		TaggedString ts = getStringElement(type);
		if (ts != null) {
			s = ts.m_value;
		}
		return s;
	}

	public byte[] takeBytes() throws IOException {
		writer.flush();
		byte[] toGo = writer.toByteArray();
		writer.close();
		return toGo;
	}

	/**
	 * Write all data elements to form the packet. Signature must be present
	 * 
	 * @param nonce
	 * @return
	 */
	byte[] signPacket(byte[] nonce) {
		byte[] signedArr = null;
		if (writer != null && elements != null && elements.size() >= 2) {
			TlvTaggedType e = (TlvTaggedType) elements.get(0);
			int t = e.m_type;
			if (t == 1) {
				try {
					signedArr = takeBytes();
					writer = null;
					if (signedArr != null) {
						if (signedArr[0] == 1
								&& signedArr[1] == 16) {
							if (nonce == null) {
								System.arraycopy(DEFAULT_NONCE, 0, signedArr,
										2, 16);
							} else {
								byte[] sigArr = EcidUtils.md5Digest(signedArr, 18,
										signedArr.length - 18, nonce);
								if (sigArr != null) {
									System.arraycopy(sigArr, 0, signedArr, 2,
											16);
								} else {
									signedArr = null;
								}
							}
						}
					}
				} catch (Exception e1) {
					logWarning("Exception while signing", e1);
				}
			}
		}
		return signedArr;
	}

	/** Build packet */
	public byte[] buildPacket(byte[] nonce) {
		byte[] packet = null;
		try {
			int sigIdx = 0;
			TaggedByteArray bam = (TaggedByteArray) elements
					.get(sigIdx);
			bam.m_value = new byte[16];
			resetWriter();
			for (int i = 0, size = elements.size(); i < size; i++) {
				TlvTaggedType elt = (TlvTaggedType) elements.get(i);
				elt.write();
			}
			packet = signPacket(nonce);
		} catch (Exception e) {
			logWarning("Exception when writing packet", e);
		}
		return packet;
	}
}
