/*
 * Prints a statement as source text, putting the declaring class's qualified name before
 * unqualified calls to static methods. resolveStaticImports runs two passes over one statement:
 * the visitor records qualifiers by invocation node, then the flattener consults them while
 * printing, so max(a, b) with Math.max statically imported prints as java.lang.Math.max(a, b).
 */
package com.torlelin.stae.internal.launching;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.internal.corext.dom.ASTFlattener;

/** Resolves to a qualified name the method invocations that are not qualified by the class name but statically imported. */
public class StatementPrinter {
	private final Map<Expression, String> qualifiers = new HashMap<>();

	private final ASTVisitor visitor = new ASTVisitor() {

		@Override
		public boolean visit(MethodInvocation invocation) {
			if (invocation.getExpression() == null) {
				IMethodBinding binding = invocation.resolveMethodBinding();
				// Resolution needs bindings; when none resolve, the call prints unchanged.
				if (binding != null && Flags.isStatic(binding.getModifiers())) {
					qualifiers.put(invocation, binding.getDeclaringClass().getQualifiedName());
				}
			}
			return true;
		}
	};

	private final ASTFlattener flattener = new ASTFlattener() {
		@Override
		public boolean visit(MethodInvocation invocation) {
			appendQualifier(invocation);
			return super.visit(invocation);
		}

		private void appendQualifier(Expression expression) {
			String qualifier = qualifiers.get(expression);
			if (qualifier != null) {
				fBuffer.append(qualifier).append('.');
			}
		}
	};

	public String resolveStaticImports(Statement statement) {
		// Map and buffer are reset so nothing from the previous statement leaks into this result.
		qualifiers.clear();
		statement.accept(visitor);
		flattener.reset();
		statement.accept(flattener);
		return flattener.getResult();
	}
}
