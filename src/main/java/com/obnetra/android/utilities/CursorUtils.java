/*
 * Builds SQL where-clause text by appending operators and operands to a StringBuilder in call
 * order, and each method returns the same builder for chaining. String operands of eq, noteq, neq
 * and notlike are wrapped in single quotes, with embedded quotes doubled. Operands of and, or, lt,
 * gt, le, ge and in are appended as given.
 */
package com.obnetra.android.utilities;

import java.util.Collection;

public class CursorUtils {

	public static Where where(Object text)
	{
		return new Where(text);
	}
	
	public static class Where
	{
		private StringBuilder clause = new StringBuilder();

		public Where(Object text)
		{
			clause.append(text);
		}
		
		public Where notlike(String text) {
			clause.append(" not like '");
			// Doubling quotes: where("name").eq("O'Neil") yields name = 'O''Neil'.
			clause.append(text.replaceAll("'", "''"));
			clause.append("'");
			return this;
		}
		
		public Where eq(String text)
		{
			clause.append(" = '");
			clause.append(text.replaceAll("'", "''"));
			clause.append("'");
			return this;
		}
		public Where noteq(String text)
		{
			clause.append(" <> '");
			clause.append(text.replaceAll("'", "''"));
			clause.append("'");
			return this;
		}
		public Where noteq(int i)
		{
			clause.append(" <> ");
			clause.append(i);
			return this;
		}
		public Where neq(String text)
		{
			clause.append(" != '");
			clause.append(text.replaceAll("'", "''"));
			clause.append("'");
			return this;
		}
		public Where eq(Long value)
		{
			clause.append(" = ");
			clause.append(value);
			return this;
		}
		public Where eq(int i)
		{
			clause.append(" = ");
			clause.append(i);
			return this;
		}
		public Where and(String text)
		{
			clause.append(" AND ");
			clause.append(text);
			return this;
		}
		public Where or(String text)
		{
			clause.append(" OR ");
			clause.append(text);
			return this;
		}
		public Where lt(String text)
		{
			clause.append(" < ");
			clause.append(text);
			return this;
		}
		public Where gt(String text)
		{
			clause.append(" > ");
			clause.append(text);
			return this;
		}
		public Where le(String text)
		{
			clause.append(" <= ");
			clause.append(text);
			return this;
		}
		public Where ge(String text)
		{
			clause.append(" >= ");
			clause.append(text);
			return this;
		}
		public <T> Where in(Collection<T> list)
		{
			clause.append(" IN (");
			// Items are joined with ", " and not quoted, so string items must already be quoted by
			// the caller.
			clause.append(CollectionUtils.str(", ", list));
			clause.append(")");
			return this;
		}

		@Override
		public String toString() {
			return clause.toString();
		}
	}
}
