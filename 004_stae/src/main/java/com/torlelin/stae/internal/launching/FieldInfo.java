/*
 * Pairs a field with its element name and a simple type name supplied by the caller; toString
 * renders them as "name:type", e.g. "count:Integer".
 */
package com.torlelin.stae.internal.launching;

import org.eclipse.jdt.core.IField;

public class FieldInfo {
	public final IField field;
	public final String name;
	public final String simpleTypeName;

	public FieldInfo(IField field, String simpleTypeName) {
		this.field = field;
		name = field.getElementName();
		this.simpleTypeName = simpleTypeName;
	}

	@Override
	public String toString() {
		return name + ":" + simpleTypeName;//$NON-NLS-1$
	}
}
