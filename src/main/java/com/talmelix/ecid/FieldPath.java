/*
 * Tracks a position while walking a dotted, indexed field path such as "a.b[2].c", one segment at
 * a time. Each step returns a new object rather than changing the current one. The consumed text
 * is kept as prefix plus separator, the current segment as name or index, and the unparsed tail as
 * remainder. next() parses the remainder, while withName() and atIndex() build child paths
 * directly. copy() folds the current segment into the new object's prefix, so it is called first
 * by every step method.
 */
package com.talmelix.ecid;

import android.text.TextUtils;

public class FieldPath {
	String prefix = null;
	String separator = null;
	String name = null;
	String remainder = null;
	/**
	 * -1 means no index; any other value is the bracketed number of the current segment.
	 */
	int index = -1;
	
	public FieldPath() {}
	
	public FieldPath(String remainder) {
		this.remainder = remainder;
	}
	
	/**
	 * Moves to an array element: the new prefix ends with the current segment and the new segment
	 * is just "[index]", with no name or separator.
	 */
	FieldPath atIndex(int index) {
		FieldPath np = copy();
		
		np.name = null;
		np.separator = null;
		np.index = index;
		np.remainder = null;
		
		return np;
	}

	FieldPath withName(String name) {
		FieldPath np = copy();
		
		np.name = name;
		// always add a separator for names after the first
		np.separator = TextUtils.isEmpty(np.prefix) ? null : ".";
		np.index = -1;
		np.remainder = null;
		
		return np;
	}
	
	/**
	 * True only for the empty name set by a leading '.' in next(); a null name means the segment
	 * is an index.
	 */
	public boolean isNameEmpty() {
		return name != null && name.length() == 0;
	}

	public boolean hasName() {
		return name != null && name.length() > 0;
	}

	public boolean hasIndex() {
		return index != -1;
	}

	/**
	 * Consumes one segment of remainder. Trace of "a.b[2].c": name "a" with remainder "b[2].c";
	 * then name "b" with remainder "[2].c"; then index 2 with remainder "c", since the dot after
	 * ']' is dropped; then name "c" with remainder null. Returns null once the remainder is empty,
	 * or when a bracket is malformed.
	 */
	public FieldPath next() {
		if (!TextUtils.isEmpty(remainder)) {
			FieldPath np = copy();

			if (remainder.charAt(0) == '.') {
				np.separator = ".";
				np.name = "";
				np.index = -1;
				np.remainder = remainder.substring(1);
			}
			else if (remainder.charAt(0) == '[') {
				// A "[" with no matching "]" makes end -1, which returns null.
				int end = remainder.indexOf(']');
				if (end == -1)
					return null;
				
				// get the numeric portion
				String istr = remainder.substring(1, end);
				
				// this is not properly formatted field path
				if (istr == null)
					return null;
				
				try {
					// Non-numeric text between the brackets, such as "[x]", throws here and ends
					// the walk with null.
					np.index = Integer.parseInt(remainder.substring(1, end));
				} catch (Exception e) {
					return null;
				}
				
				np.remainder = remainder.substring(end + 1);
				
				if (!TextUtils.isEmpty(np.remainder) && np.remainder.charAt(0) == '.')
					np.remainder = np.remainder.substring(1);
				
				np.name = null;
			} else {
				// scopes will only appear on field extracted or that had an index
				// at each step forward, a "." should be added unless this is our
				// first field
				if (prefix != null)
					np.separator = ".";
				
				int e = remainder.indexOf('.');
				int i = remainder.indexOf('[');
				
				if (e == -1 && i == -1) {
					// last piece
					np.name = remainder;
					np.index = -1;
					np.remainder = null;
				} else {
					// A missing '.' or '[' is treated as being at the end, so the nearer delimiter
					// decides where the name stops.
					if (e == -1) e = remainder.length();
					if (i == -1) i = remainder.length();
					
					if (e < i) { 
						// form: ...name.
						np.name = remainder.substring(0, e);
						np.remainder = remainder.substring(e + 1);
						np.index = -1;
					} else { 
						// form: ...name[
						np.name = remainder.substring(0, i);
						np.remainder = remainder.substring(i);
						np.index = -1;
					}
				}
			}
			
			return np;
		}
		
		return null;
	}
	
	/**
	 * Builds a fresh path whose prefix is the full text consumed so far, for example prefix "a",
	 * separator ".", name "b" gives "a.b". An indexed segment is appended as "[n]" in place of the
	 * name. All other fields keep their defaults for the caller to set.
	 */
	FieldPath copy() {
		FieldPath np = new FieldPath();
		
		StringBuilder b = new StringBuilder();
		
		if (prefix != null)
			b.append(prefix);
		
		if (separator != null)
			b.append(separator);
		
		separator = null;
		
		if (index == -1) {
			if (name != null)
				b.append(name);
		} else {
			b.append('[').append(index).append(']');
		}
		
		np.prefix = b.toString();
		
		return np;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		if (prefix != null) {
			b.append(prefix);
		}
		
		if (separator != null) {
			b.append(separator);
		}
		
		b.append('{');
		if (name != null) {
			b.append(name);
		}
		
		if (index != -1) {
			b.append('[').append(index).append(']');
			if (!TextUtils.isEmpty(remainder) && remainder.charAt(0) != '[')
				b.append('.');
		}
		
		b.append('}');
		
		if (!TextUtils.isEmpty(remainder)) {
			if (remainder.charAt(0) != '[')
				b.append('.');
			
			b.append(remainder);
		}
		
		return b.toString();
	}
}
