/*
 * Gathers the non-final fields of a type and of each superclass it can resolve, keeping only
 * fields declared with a class or interface type, and records each with its simple type name.
 * collectFields appends to the shared fields list and recurses upward, so calling it twice adds
 * duplicates. getResolvedType maps a superclass name to a type through the project.
 */
package com.torlelin.stae.internal.launching;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class FieldAnalyzer {

	final IJavaProject project;
	final List<FieldInfo> fields = new ArrayList<>();

	public FieldAnalyzer(IJavaProject project) {
		this.project = project;
	}

	public void collectFields(IType type) throws JavaModelException {
		for (IField field : type.getFields()) {
			// Final fields are skipped, and primitive and array types fail the 'L'/'Q' check
			// below, so they are skipped too.
			if (!Flags.isFinal(field.getFlags())) {
				String signature = field.getTypeSignature();
				if (!signature.isEmpty()) {
					char signatureType = signature.charAt(0);
					// 'L' starts a resolved class signature and 'Q' an unresolved one; e.g.
					// "QList<QString;>;" becomes "List<QString;>;", then "List" once the generic
					// part is cut, and "Ljava.lang.String;" ends as "String".
					if (signatureType == 'L' || signatureType == 'Q') {
						signature = signature.substring(1);
						
						//Truncate generic type
						int genericStart = signature.indexOf(Signature.C_GENERIC_START);
						if (genericStart != -1) {
							signature = signature.substring(0, genericStart);
						}
						else
						if (signature.endsWith(String.valueOf(Signature.C_SEMICOLON))){
							signature = signature.substring(0, signature.length()-1);
						}
						
						int lastDot = signature.lastIndexOf('.');
						if (lastDot != -1) {
							signature = signature.substring(lastDot + 1);
						}
						fields.add(new FieldInfo(field, signature));
					}
				}
			}
		}
		// The recursion stops when no superclass is named or the name cannot be resolved to a type
		// in the project.
		IType superType = getResolvedType(type.getSuperclassName(), type);
		if (superType != null) {
			collectFields(superType);
		}
	}

	/**
	 * Strips type arguments, resolves the name in the context of the given type, and looks up the
	 * first match as package plus type name; returns null when nothing resolves.
	 */
	private IType getResolvedType(String typeName, IType type) throws JavaModelException {
		if (typeName != null) {
			int pos = typeName.indexOf(Signature.C_GENERIC_START);
			if (pos != -1) {
				typeName = typeName.substring(0, pos);
			}
			String resolvedTypeNames[][] = type.resolveType(typeName);
			if (resolvedTypeNames != null && resolvedTypeNames.length > 0) {
				String resolvedTypeName[] = resolvedTypeNames[0];
				return project.findType(resolvedTypeName[0], resolvedTypeName[1]);
			}
		}
		return null;
	}
}
