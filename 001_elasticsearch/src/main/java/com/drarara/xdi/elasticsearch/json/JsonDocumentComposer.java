/*
 * Serializes a SpringDataDocumentModel to a JSON string by recursion over its value. Null,
 * Boolean, Number, String and List values are written directly, and any other object becomes a
 * JSON object of its reflected fields. The constructor precomputes two lookups. The first is
 * keywords, from a document's Java field name to the keyword JSON name stored in its annotation.
 * The second is fieldsJavaElastic, a per-class inversion of the caller's Elastic-to-Java field
 * names. When writing a document-model object, keyword fields are renamed back and a non-null id
 * is added.
 */
package com.drarara.xdi.elasticsearch.json;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.ReflectUtil;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonDocumentComposer {
	/**
	 * Maps a document's substitute Java field name to its keyword JSON name, and is consulted only
	 * for SpringDataDocumentModel instances.
	 */
	private Map<String, String> keywords = new HashMap<>();
	/**
	 * Keyed by exact runtime class, so subclasses of a mapped class get no renaming.
	 */
	private final Map<Class<?>, Map<String, String>> fieldsJavaElastic = new HashMap<>();

	public static final String NULL = "null";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String ARRAY_OPEN = "[";
	public static final String ARRAY_CLOSE = "]";
	public static final String OBJECT_OPEN = "{";
	public static final String OBJECT_CLOSE = "}";
	public static final String OBJECT_ENTRY = ":";
	public static final String ELEMENT_SEPARATOR = ",";
	public static final String ESCAPED_QUOTE = "\"";

	public JsonDocumentComposer(Class<? extends SpringDataDocumentModel> classDocument,
			Map<Class<?>, Map<String, String>> fieldsElasticJava) {
		Field[] javaFields = classDocument.getFields();
		for (Field javaField : javaFields) {
			// Only fields whose annotated JSON name is a SpringDataKeyword are recorded. Every
			// other field keeps its Java name unless fieldsJavaElastic renames it.
			String jsonFieldName = ReflectUtil.getAnnotatedJsonFieldName(javaField);

			if (SpringDataKeyword.contains(jsonFieldName)) {
				String javaFieldName = javaField.getName();
				keywords.put(javaFieldName, jsonFieldName);
			}
		}

		for (Map.Entry<Class<?>, Map<String, String>> fieldsElasticJavaEntry : fieldsElasticJava.entrySet()) {
			Class<?> objectClass = fieldsElasticJavaEntry.getKey();
			HashMap<String, String> fieldJavaElastic = new HashMap<>();
			fieldsJavaElastic.put(objectClass, fieldJavaElastic);
			Map<String, String> fieldElasticJava = fieldsElasticJavaEntry.getValue();

			for (Map.Entry<String, String> fieldElasticJavaEntry : fieldElasticJava.entrySet()) {
				String elasticField = fieldElasticJavaEntry.getKey();
				String javaField = fieldElasticJavaEntry.getValue();

				// Inverts the pair. If two Elastic names map to the same Java name, whichever
				// HashMap iteration visits last wins.
				fieldJavaElastic.put(javaField, elasticField);
			}
		}
	}

	public String composeJsonDocument(SpringDataDocumentModel objectDocument) throws ElasticSearchException {
		StringBuilder jsonDocumentBuilder = composeJson(objectDocument);
		return jsonDocumentBuilder.toString();
	}

	private StringBuilder composeJson(Object object) throws ElasticSearchException {
		StringBuilder jsonDocumentBuilder = new StringBuilder();

		if (object == null) {
			jsonDocumentBuilder.append(NULL);
		} else {
			Class<?> clazz = object.getClass();
			// Exact class checks: a Boolean or String subclass cannot exist, so these cover every
			// such value.
			if (Boolean.class.equals(clazz)) {
				jsonDocumentBuilder.append(((Boolean) object) ? TRUE : FALSE);
			} else if (ReflectUtil.extend(Number.class, clazz)) {
				// append(Object) writes toString(), for example Integer 42 as 42 and Double 1.5 as
				// 1.5.
				jsonDocumentBuilder.append(object);
			} else if (String.class.equals(clazz)) {
				jsonDocumentBuilder.append(enquote(escape(object.toString())));
			} else if (ReflectUtil.implement(List.class, clazz)) {
				composeJsonArray(jsonDocumentBuilder, object);
			} else {
				// Any type not matched above is written as an object built from the name/value map
				// that ReflectUtil.getFieldsValues returns.
				composeJsonObject(jsonDocumentBuilder, object);
			}
		}

		return jsonDocumentBuilder;
	}

	private void composeJsonArray(StringBuilder jsonDocumentBuilder, Object object) throws ElasticSearchException {
		jsonDocumentBuilder.append(ARRAY_OPEN);
		List<?> array = (List<?>) object;
		int elementsNumber = array.size();
		// For an empty list the last index is -1, which never matches, so "[]" is produced.
		int lastElementIndex = elementsNumber - 1;
		for (int elementIndex = 0; elementIndex < elementsNumber; ++elementIndex) {
			Object element = array.get(elementIndex);
			StringBuilder jsonElement = composeJson(element);
			jsonDocumentBuilder.append(jsonElement);

			// Missing ',' after the last element.
			if (elementIndex != lastElementIndex) {
				jsonDocumentBuilder.append(ELEMENT_SEPARATOR);
			}
		}
		jsonDocumentBuilder.append(ARRAY_CLOSE);
	}

	private void composeJsonObject(StringBuilder jsonDocumentBuilder, Object object) throws ElasticSearchException {
		jsonDocumentBuilder.append(OBJECT_OPEN);

		Map<String, Object> fields = ReflectUtil.getFieldsValues(object);

		if (ReflectUtil.extend(SpringDataDocumentModel.class, object)) {
			Set<String> fieldsNames = fields.keySet();

			// For example, with keywords {"id0" to "id"}, the value under "id0" moves to key "id".
			for (Map.Entry<String, String> fieldEntry : this.keywords.entrySet()) {
				String keywordFieldName = fieldEntry.getKey();
				if (fieldsNames.contains(keywordFieldName)) {
					String keyword = fieldEntry.getValue();
					Object fieldValue = fields.get(keywordFieldName);

					fields.put(keyword, fieldValue);
					fields.remove(keywordFieldName);
				}
			}

			// A non-null id replaces any value already stored under ID_FIELD, including one moved
			// there by the renaming. A null id leaves the fields unchanged.
			String id = ((SpringDataDocumentModel) object).getId();
			if (id != null) {
				fields.put(SpringDataKeyword.ID_FIELD, id);
			}
		}

		// Used to add "," between field elements except for the last field.
		int fieldIndex = 0;
		// The count is taken after renaming and id insertion so the separators match the final
		// entries. With 3 fields, commas follow indexes 0 and 1 only.
		int lastFieldIndex = fields.size() - 1;
		for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
			String javaFieldName = fieldEntry.getKey();
			Class<?> objectClass = object.getClass();
			// A null here means the class had no mapping, so every field keeps its Java name.
			Map<String, String> fieldsNameJavaElastic = fieldsJavaElastic.get(objectClass);
			// A field missing from the class's mapping keeps its Java name. Field names are not
			// escaped.
			String elasticFieldName = (fieldsNameJavaElastic == null) ?
					javaFieldName :
					fieldsNameJavaElastic
							.getOrDefault(javaFieldName, javaFieldName);

			// Writing "field":
			jsonDocumentBuilder.append(enquote(elasticFieldName));
			jsonDocumentBuilder.append(OBJECT_ENTRY);

			// Writing field value.
			Object fieldValue = fieldEntry.getValue();
			StringBuilder jsonField = composeJson(fieldValue);
			jsonDocumentBuilder.append(jsonField);

			// Writing ","
			if (fieldIndex != lastFieldIndex) {
				jsonDocumentBuilder.append(ELEMENT_SEPARATOR);
			}

			++fieldIndex;
		}

		jsonDocumentBuilder.append(OBJECT_CLOSE);
	}

	public static String enquote(String rawString) {
		return new StringBuilder().append(ESCAPED_QUOTE)
				.append(rawString)
				.append(ESCAPED_QUOTE)
				.toString();
	}

	// Escapes quotes, backslashes and control characters for a JSON string value.
	private static String escape(String rawString) {
		StringBuilder escaped = new StringBuilder();
		for (char c : rawString.toCharArray()) {
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
