/*
 * Reads a stub template into one string of trimmed lines, joined by newlines. It then uses regular
 * expressions to pull out the imported names and to split the class body into members. load must
 * run before imports or members, because both read the contents it sets.
 */
package com.torlelin.stae.ui.test;

import com.torlelin.stae.ui.project.ProjectConfiguration;
import com.torlelin.stae.ui.project.TemplateFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ClassTemplate {

	private String contents;

	public void load(TemplateFile template) throws IOException {
		try (InputStream is = template.getContents(ProjectConfiguration.STUB);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			// Trimming each line removes indentation, so lines inside the body hold no spaces or
			// tabs that could keep the blank-line test in members from matching.
			contents = reader.lines().map(String::trim).collect(Collectors.joining("\n"));
		}
	}

	public List<String> imports() {
		List<String> result = new ArrayList<>();
		Pattern importRE = Pattern.compile("import\\s+([\\w\\.]+);");
		Matcher matcher = importRE.matcher(contents);
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}

	public static class Member {

		final String contents;

		public Member(String contents) {
			this.contents = contents;
		}

		public boolean isField() {
			return contents.endsWith(";");
		}

		public boolean isMethod() {
			return !isField();
		}

	}

	public List<Member> members() {
		List<Member> result = new ArrayList<>();
		int bodyStart = contents.indexOf('{');
		// The body runs from the first '{' to the last '}'. A missing brace, or a '{' at index 0,
		// gives an empty list.
		if (bodyStart > 0) {
			int bodyEnd = contents.lastIndexOf('}');
			if (bodyEnd > bodyStart) {
				// The body is split only at a run of two or more newlines that follows ';' or '}'
				// and is not followed by '}'. For example, "int a;\n\nvoid m() {}" gives two
				// members.
				String[] members = contents.substring(bodyStart + 1, bodyEnd).split("(?<=[;}])\n{2,}+(?![}])");
				for (String member : members) {
					result.add(new Member(member));
				}
				return result;
			}
		}
		return result;
	}
}
