/*
 * Turns arbitrary strings into legal Java identifiers, both for class names and for sets of field
 * names, and holds a prebuilt Byte Buddy description of the Spring Data Field annotation. Both
 * public methods share the private character filter. The field-name method adds keyword escaping
 * and numeric suffixes so that each original name maps to a distinct identifier.
 */
package com.drarara.xdi.elasticsearch.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.lang.model.SourceVersion;

import net.bytebuddy.description.annotation.AnnotationDescription;

import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.util.StringUtils;

public class JavaIdentifierNormalizer {
	
	private JavaIdentifierNormalizer() {
		
	}

	public static final String FIELD_NAME = "name";


	/**
	 * Byte Buddy builder for the Spring Data Field annotation; DEFAULT_FIELD_ANNOTATION is built
	 * from it with no attributes added.
	 */
	public static final AnnotationDescription.Builder FIELD_BUILDER = AnnotationDescription.Builder.ofType(Field.class);
	public static final AnnotationDescription DEFAULT_FIELD_ANNOTATION = JavaIdentifierNormalizer.FIELD_BUILDER.build();

	
	/**
	 * Filters the name, then upper-cases the first character, so "my-index" gives "myindex" and
	 * then "Myindex". A leading digit gets an underscore first, so "2x" gives "_2x", which
	 * capitalize leaves unchanged. Input with no identifier characters returns an empty string.
	 */
	public static String normalizeJavaClassName(final String className) {
		return StringUtils.capitalize(JavaIdentifierNormalizer.normalizeJavaName(className));
	}
	
	/**
	 * Maps each original name to its identifier. An empty result becomes "_", and a keyword gets
	 * "_" appended, so "class" becomes "class_". A clash with an identifier already assigned is
	 * retried with suffixes 0, 1, and so on: "a-b" and "ab" both filter to "ab", so whichever is
	 * iterated second becomes "ab0". The set's iteration order decides which name keeps the bare
	 * form.
	 */
	public static Map<String, String> normalizeJavaFieldsNames(final Set<String> fieldsNames) {
		final Map<String, String> normalizeJavaFieldsNames = new HashMap<>();
		for (final String fieldName : fieldsNames) {
			String originalNodeNameJava = JavaIdentifierNormalizer.normalizeJavaName(fieldName);
			if (originalNodeNameJava.isEmpty()) {
				originalNodeNameJava = "_";
			}
			if (SourceVersion.isKeyword(originalNodeNameJava)) {
				originalNodeNameJava = new StringBuilder(originalNodeNameJava).append('_').toString();
			}

			String lastNodeNameJava = originalNodeNameJava;
			// Live view of the map's values, so names put in earlier iterations are seen by the
			// clash check.
			final Collection<String> existingJavaFields = normalizeJavaFieldsNames.values();
			for (int offset = 0; existingJavaFields.contains(lastNodeNameJava);) {
				lastNodeNameJava = new StringBuilder(originalNodeNameJava).append(offset++).toString();
			}
			
			normalizeJavaFieldsNames.put(fieldName, lastNodeNameJava);
		}
		return normalizeJavaFieldsNames;
		
	}
	
	

	/**
	 * Keeps only characters that are legal inside an identifier, then prefixes "_" when the first
	 * kept character cannot start one, such as a digit. Empty input yields an empty string.
	 */
	private static String normalizeJavaName(final String javaName) {
		// Cleanup class name
		StringBuilder cleanClassName = new StringBuilder();
		for (int i = 0; i < javaName.length(); i++) {
			final char currentCharacter = javaName.charAt(i);
			if (Character.isJavaIdentifierPart(currentCharacter)) {
				cleanClassName.append(currentCharacter);
			}
		}
		if (!cleanClassName.isEmpty()) {
			final char firstCharacter = cleanClassName.charAt(0);
			if (!Character.isJavaIdentifierStart(firstCharacter)) {
				cleanClassName = new StringBuilder("_").append(cleanClassName);
			}
		}
		return cleanClassName.toString();		
	}
	
	

}
