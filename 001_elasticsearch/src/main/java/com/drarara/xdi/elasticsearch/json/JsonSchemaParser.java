/*
 * Turns a JSON Schema string into Java classes that Byte Buddy generates at runtime and loads into
 * the given class loader. The constructor parses the text with Jackson and passes the root node to
 * parseSchema, which recurses through the schema. Scalar types map to Boolean, String or Number,
 * arrays map to List, and each object becomes a new class with one public field per property.
 * While recursing it fills two shared maps: the item type of each array, keyed by its dotted path,
 * and, for each generated class, the mapping from original property names to Java field names. The
 * root class is named JsonSchema.
 */
package com.drarara.xdi.elasticsearch.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.JavaIdentifierNormalizer;
import com.drarara.xdi.elasticsearch.common.Messages;
import com.drarara.xdi.elasticsearch.common.ReflectUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;

public class JsonSchemaParser {
	public static final String ROOT_FIELD_NAME = "JsonSchema";
	/**
	 * Field name to type of the generated root class, as read back by ReflectUtil.getFieldsTypes
	 * once parsing has finished.
	 */
	private Map<String,Class<?>> parsedJsonSchema;
	/**
	 * Item class of each array, keyed by the array's dotted path plus "items", for example
	 * "tags.items"; arrays declared without items have no entry.
	 */
	private final Map<String,Class<?>> arraysTypes = new HashMap<>();
	private ClassLoader classLoader;
	/**
	 * Names that renameKeyWordFields checks when it picks a numeric suffix; this class only reads
	 * the set.
	 */
	private final Set<String> rootFields = new HashSet<>();
	/**
	 * For each generated class, original property name to normalized Java field name; the map is
	 * empty for objects without properties.
	 */
	private final Map<Class<?>,Map<String,String>> fieldsElasticJava = new HashMap<>();
	
	public static final String PACKAGE_SEPARATOR = ".";
	/**
	 * The dot is escaped so that String.split treats it literally instead of as "any character".
	 */
	protected static final String REGEX_PACKAGE_SEPARATOR = new StringBuilder("\\").append(PACKAGE_SEPARATOR).toString();
	public static final String TYPE = "type";
	public static final String ITEMS = "items";
	public static final String PROPERTIES = "properties";
	public static final String BOOLEAN = "boolean";
	public static final String STRING = "string";
	public static final String NUMBER = "number";	
	public static final String ARRAY = "array";
	public static final String OBJECT = "object";
	
	
	/**
	 * Any failure, including schema errors already raised as ElasticSearchException, is rethrown
	 * wrapped in a new ElasticSearchException.
	 */
	public JsonSchemaParser(final ClassLoader classLoader,final String rawJsonSchema) throws ElasticSearchException {
		this.classLoader = classLoader;
		try {
			final JsonNode jsonSchema = ReflectUtil.MAPPER.readTree(rawJsonSchema);
			final Class<?> parsedSchema = this.parseSchema("", jsonSchema);
			this.parsedJsonSchema = ReflectUtil.getFieldsTypes(parsedSchema);
		} catch (final Exception e) {
			throw new ElasticSearchException(e);
		}
	}

	


	public Map<String, Class<?>> getParsedJsonSchema() {
		return this.parsedJsonSchema;
	}




	public Map<String, Class<?>> getArraysTypes() {
		return this.arraysTypes;
	}




	public Map<Class<?>, Map<String, String>> getFieldsElasticJava() {
		return this.fieldsElasticJava;
	}




	/**
	 * The empty field name marks the root: its class is named JsonSchema and its children get no
	 * prefix. Any other node has a dotted path such as "address.street", which becomes both the
	 * generated class name and the prefix for its children; errors report that path as
	 * "JsonSchema.address.street".
	 */
	private Class<?> parseSchema(String fieldName,final JsonNode jsonNode) throws ElasticSearchException  {
		fieldName = this.renameKeyWordFields(fieldName);
		final String nextPackageName;
		final String objectName;
		final String pathInError;
		
		if(fieldName.isEmpty()) {
			nextPackageName = fieldName;
			objectName = ROOT_FIELD_NAME;
			pathInError = ROOT_FIELD_NAME; 
		}else {
			nextPackageName = new StringBuilder(fieldName).append(PACKAGE_SEPARATOR).toString();
			objectName = fieldName;
			pathInError = String.join(PACKAGE_SEPARATOR, ROOT_FIELD_NAME, fieldName);
		}
	
		// A missing "type" key throws NO_TYPE, and any type name other than the five handled
		// below, such as "integer", throws UNKNOWN_TYPE.
		final String fieldType = jsonNode.has(TYPE)?jsonNode.get(TYPE).asText():null;
		if(null == fieldType) {
			throw new ElasticSearchException(String.format(Messages.getString(Messages.NO_TYPE),pathInError));
		}else {
			final Class<?> objectClass;
			switch (fieldType) {
			case BOOLEAN:
				objectClass = Boolean.class;
				break;
			case STRING:
				objectClass = String.class;
				break;
			case NUMBER:
				objectClass = Number.class;
				break;
			case ARRAY:
				objectClass = parseSchemaArray(jsonNode, nextPackageName);
				break;
			case OBJECT:
				objectClass = parseSchemaObject(jsonNode, objectName, nextPackageName);
				break;
			default:
				throw new ElasticSearchException(String.format(Messages.getString(Messages.UNKNOWN_TYPE),fieldType,pathInError));			
			}
			return objectClass;
		}
	}

	


	/**
	 * Only single-segment names, which are the top-level properties, are checked. For "id" or
	 * "document", the smallest suffix from 0 upward whose result is not in rootFields is appended,
	 * so "id" becomes "id0" unless "id0" is already listed. Nested paths such as "user.id" pass
	 * through unchanged.
	 */
	private String renameKeyWordFields(final String fieldName) {
		final String[] splittedFieldName = fieldName.split(REGEX_PACKAGE_SEPARATOR);
		final int level = splittedFieldName.length;
		String lastFieldName;
		String originalFieldName;
		String newFieldName;
		int offset;
		if(1 == level) {
			lastFieldName = splittedFieldName[0];
			if(SpringDataKeyword.contains(lastFieldName)) {
				offset = 0;
				originalFieldName = lastFieldName;
				newFieldName = new StringBuilder(originalFieldName).append(offset).toString();
				while(this.rootFields.contains(newFieldName)) {
					newFieldName = new StringBuilder(originalFieldName).append(++offset).toString();
				}
				return new StringBuilder(fieldName).append(offset).toString();
			} 
			
		}
		
		return fieldName;
	}




	/**
	 * Returns List whatever the items schema is; the element type is recorded only in arraysTypes.
	 * Items are parsed under the path prefix plus "items", so object items get a class named like
	 * "tags.items".
	 */
	private Class<?> parseSchemaArray(final JsonNode jsonNode,final String nextPackageName) throws ElasticSearchException {
		final Class<?> objectClass = List.class;
		if(jsonNode.has(ITEMS)) {
			final JsonNode items = jsonNode.get(ITEMS);
			final String itemFieldName = new StringBuilder(nextPackageName).append(ITEMS).toString();
			final Class<?> arrayType = this.parseSchema(itemFieldName, items);
			this.arraysTypes.put(itemFieldName, arrayType);
		}
		return objectClass;
	}

	private Class<?> parseSchemaObject(final JsonNode jsonNode,final String objectName,final String nextPackageName) throws ElasticSearchException {
		Map<String,String> elasticJavaFields = Collections.emptyMap(); 
		// The class takes the dotted path as its name, so "address.geo" is generated as class geo
		// in package address.
		DynamicType.Builder<Object> builder = new ByteBuddy().subclass(Object.class).name(objectName);			
		if(jsonNode.has(PROPERTIES)) {
			final JsonNode fieldProperties = jsonNode.get(PROPERTIES);
			final HashSet<String> elasticFields = new HashSet<>();
			fieldProperties.fieldNames().forEachRemaining( elasticFields::add );
			// All property names of this object are normalized in one call, and each field below
			// is looked up in the result by its original name.
			elasticJavaFields = JavaIdentifierNormalizer.normalizeJavaFieldsNames(elasticFields);
			
			final Iterator<Map.Entry<String, JsonNode>> subNodesIterator = fieldProperties.fields();
			while(subNodesIterator.hasNext()) {
				Map.Entry<String, JsonNode> subNodeEntry = subNodesIterator.next();
				String elasticField = subNodeEntry.getKey();
				final String javaField= elasticJavaFields.get(elasticField);
				// Each generated field carries an annotation holding the original property name,
				// because the Java field name may differ from it.
				final AnnotationDescription fieldAnnotation = JavaIdentifierNormalizer.FIELD_BUILDER.define(JavaIdentifierNormalizer.FIELD_NAME,elasticField).build();
				// Children are parsed with the normalized Java name in their path, so nested class
				// names use Java names, not the original ones.
				final String subFieldName = new StringBuilder(nextPackageName).append(javaField).toString();
				
				final JsonNode subNode = subNodeEntry.getValue();
				final Class<?> subNodeClass = this.parseSchema(subFieldName, subNode);
				builder = builder.defineField(javaField, subNodeClass, Visibility.PUBLIC)
				.annotateField(fieldAnnotation);
			}
						
		}		
		final DynamicType.Unloaded<Object> unloadedObject = builder.make();
		// Loading here produces the Class that the caller passes to its own defineField, so
		// children are built and loaded before their parents.
		final DynamicType.Loaded<Object> loadedObject = unloadedObject.load(this.classLoader);
		final Class<?> javaClass = loadedObject.getLoaded();
		this.fieldsElasticJava.put(javaClass, elasticJavaFields);
		return javaClass;
	}


}
