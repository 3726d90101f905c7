/*
 * Deep-copies an object graph by serializing it to a byte array and reading it back; every object
 * reached must be Serializable.
 */
package com.ls.pf.base.utils.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableObject {

	/** 通过序列化深拷贝 */
	public static Object clone(Object obj) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(obj);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray()));
			return in.readObject();
		} catch (Exception e) {
			// Any serialization or class lookup failure surfaces as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
