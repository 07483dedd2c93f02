package com.norbevia.cm.constants;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Reads the server's sources for the codes they raise (the codes CMError declares, and the first
 * code argument of an exception, trace or audit call) and the parameter names passed with each,
 * and checks that cmmsgs holds a message for every code, and that a message names only parameters
 * each site passes (the formatter appends the others as "; Name=value").
 */
public class CMErrorMessagesTest {
	private static final Pattern CODE = Pattern.compile("\"(\\w+)\"");
	/**
	 * A cm code literal given to an exception constructor, CMTrace, Audit_ or logJavaMsg call,
	 * either as the first argument or as the second after one plain or dotted name.
	 */
	private static final Pattern CALL_CODE = Pattern.compile(
			"(?:new\\s+[\\w.]*Exception|CMTrace|Audit_\\w+|logJavaMsg\\w*)\\s*\\(\\s*(?:[\\w.]+\\s*,\\s*)?\"(cm[A-Z]\\w*)\"");
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
	private static final Pattern PARM = Pattern.compile("(?:Parm|NameValuePair)\\s*\\(\\s*\"(\\w+)\"");

	@Test
	public void everyRaisedCodeHasAMessageWithThePlaceholdersOfItsParameters() throws Exception {
		Properties messages = new Properties();
		// Read from the classpath root. If the file is missing, load gets null and the test fails
		// with a NullPointerException.
		try (InputStream in = CMError.class.getResourceAsStream("/cmmsgs.properties")) {
			messages.load(in);
		}
		Set<String> declared = new HashSet<String>();
		for (Field field : CMError.class.getFields()) {
			String name = field.getName();
			if (field.getType() == String.class && Modifier.isStatic(field.getModifiers()) && !name.endsWith("_SECTION")
					&& !name.equals("GENERAL_EXCEPTION_FAULT_CODENUM") && !name.equals("msgNotFound")) {
				declared.add((String) field.get(null));
			}
		}
		List<String> faults = new ArrayList<String>();
		// The path is relative, so the test must run with the module root as its working
		// directory.
		for (File file : javaFiles(new File("src/main/java"), new ArrayList<File>())) {
			if (file.getName().equals("CMError.java")) {
				continue;
			}
			String src = withoutComments(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			Set<Integer> raised = new LinkedHashSet<Integer>();
			Matcher m = CODE.matcher(src);
			while (m.find()) {
				if (declared.contains(m.group(1))) {
					raised.add(m.start());
				}
			}
			for (m = CALL_CODE.matcher(src); m.find();) {
				// Minus one steps back from the code to its opening quote, the index CODE records
				// for the same literal, so a literal found by both patterns counts once.
				raised.add(m.start(1) - 1);
			}
			for (int at : raised) {
				String code = src.substring(at + 1, src.indexOf('"', at + 1));
				String message = messages.getProperty(code);
				String site = file.getName() + ":" + (src.substring(0, at).split("\n", -1).length);
				if (message == null) {
					faults.add(site + " raises " + code + ", which has no message");
					continue;
				}
				List<String> parms = parameters(src, at);
				// A null parameter list skips the placeholder check, and only a missing message is
				// reported.
				for (Matcher p = PLACEHOLDER.matcher(message); parms != null && p.find();) {
					if (!parms.contains(p.group(1))) {
						faults.add(site + " raises " + code + " without " + p.group(1) + ", which its message names");
					}
				}
			}
		}
		assertTrue(String.join("\n", faults), faults.isEmpty());
	}

	private static List<File> javaFiles(File dir, List<File> files) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				javaFiles(file, files);
			} else if (file.getName().endsWith(".java")) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * The names passed after the code at index at, in the call whose arguments hold it: Parm and
	 * NameValuePair names, a name given as the string after the code of a constructor, the
	 * name arguments of the logJavaMsg calls, and the names put into an array or variable
	 * passed there; null where the code is not raised there or its parameters can't be read.
	 */
	private static List<String> parameters(String src, int at) {
		List<String> names = new ArrayList<String>();
		// Walks back to the '(' that opens the call holding the code, skipping bracket pairs that
		// close before it. An unmatched '[' or '{', or a ';', met first means the code is not a
		// call argument, as in an array initializer.
		int open = at;
		for (int depth = 0; open > 0; open--) {
			char c = src.charAt(open - 1);
			if (c == ')' || c == ']' || c == '}') {
				depth++;
			} else if (c == '(' && depth == 0) {
				break;
			} else if (c == '(' || c == '[' || c == '{') {
				if (depth == 0) {
					return null;
				}
				depth--;
			} else if (c == ';' && depth == 0) {
				return null;
			}
		}
		if (open == 0) {
			return null;
		}
		String before = src.substring(Math.max(0, open - 80), open - 1);
		String call = before.replaceAll("(?s).*?([\\w.]+)\\s*$", "$1");
		List<String> args = arguments(src, at);
		// The logJavaMsg arguments after the code come as name and value pairs, so every other one
		// that is a quoted word is a name.
		if (call.contains("logJavaMsg")) {
			for (int i = 0; i < args.size(); i += 2) {
				if (args.get(i).matches("\"\\w+\"")) {
					names.add(args.get(i).replace("\"", ""));
				}
			}
			return names;
		}
		// When a constructor gets a quoted word right after the code and at least one more
		// argument, that word counts as a parameter name.
		if (before.matches("(?s).*\\bnew\\s+[\\w.]+\\s*") && args.size() > 1
				&& args.get(0).matches("\"\\w+\"")) {
			names.add(args.get(0).replace("\"", ""));
		}
		for (String arg : args) {
			Matcher m = PARM.matcher(arg);
			boolean found = false;
			while (m.find()) {
				names.add(m.group(1));
				found = true;
			}
			if (!found && arg.matches("[A-Za-z_]\\w*")) {
				names.addAll(variable(src, at, arg));
			}
		}
		// Only exception, getMessage, CMTrace and Audit_ calls are checked. The result is also
		// null when nothing was named but arguments other than a leading null were passed, since
		// those parameters cannot be read.
		if (!call.matches(".*(Exception|getMessage|CMTrace|Audit_\\w+)")
				|| (names.isEmpty() && !args.isEmpty() && !args.get(0).equals("null"))) {
			return null;
		}
		return names;
	}

	/**
	 * The arguments after the one that starts at index at, up to the end of the call.
	 */
	private static List<String> arguments(String src, int at) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = null;
		int depth = 0;
		// Starts after the code's closing quote. Text before the first comma belongs to the code
		// argument and is dropped. Literals are copied whole, so commas and brackets inside them
		// do not split arguments.
		for (int i = src.indexOf('"', at + 1) + 1; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '"') {
				int end = i + 1;
				while (src.charAt(end) != '"') {
					end += (src.charAt(end) == '\\') ? 2 : 1;
				}
				if (arg != null) {
					arg.append(src, i, end + 1);
				}
				i = end;
				continue;
			}
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				if (depth-- == 0) {
					break;
				}
			} else if (c == ',' && depth == 0) {
				if (arg != null) {
					args.add(arg.toString().trim());
				}
				arg = new StringBuilder();
				continue;
			}
			if (arg != null) {
				arg.append(c);
			}
		}
		if (arg != null) {
			args.add(arg.toString().trim());
		}
		return args;
	}

	/**
	 * The Parm names the variable is given before index at: in its last whole assignment, and in
	 * the assignments to its elements that follow it.
	 */
	private static List<String> variable(String src, int at, String name) {
		List<String> names = new ArrayList<String>();
		// name is an identifier, as the caller checks, so it needs no quoting. The (?!=) keeps a
		// comparison such as x == y from counting as an assignment.
		Matcher m = Pattern.compile("\\b" + name + "\\s*(?:\\[\\s*\\])?\\s*=(?!=)([^;]*);").matcher(src);
		int from = -1;
		String init = null;
		for (int i = Math.max(0, at - 6000); m.find(i) && m.start() < at; i = m.end()) {
			from = m.end();
			init = m.group(1);
		}
		if (init == null) {
			return names;
		}
		for (Matcher p = PARM.matcher(init); p.find();) {
			names.add(p.group(1));
		}
		Matcher element = Pattern.compile("\\b" + name + "\\s*\\[[^\\]]*\\]\\s*=\\s*new\\s+[\\w.]*Parm\\s*\\(\\s*\"(\\w+)\"")
				.matcher(src.substring(from, at));
		while (element.find()) {
			names.add(element.group(1));
		}
		return names;
	}

	private static String withoutComments(String src) {
		StringBuilder out = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				int end = i + 1;
				while (src.charAt(end) != c) {
					end += (src.charAt(end) == '\\') ? 2 : 1;
				}
				out.append(src, i, end + 1);
				i = end;
			} else if (src.startsWith("//", i)) {
				int end = src.indexOf('\n', i);
				// end - 1 lets the loop's increment land on the newline, which is kept.
				i = (end < 0) ? src.length() : end - 1;
			} else if (src.startsWith("/*", i)) {
				int end = src.indexOf("*/", i + 2) + 2;
				// Block comments become spaces with their newlines kept, so line numbers computed
				// later still match the file.
				out.append(src.substring(i, end).replaceAll("[^\n]", " "));
				i = end - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
