/*
 * Reflection helpers that read name-to-value and name-to-type maps from either a Map or an
 * object's public fields, find the Spring Data Field name of a Java field, and test class
 * relationships. getFieldsTypes builds on getFieldsValues for instances. getFieldsValues and
 * getFieldsClass rely on implement and extend, which accept either an instance or a Class object.
 */
package com.drarara.xdi.elasticsearch.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ReflectUtil {
	

	private ReflectUtil() {
	}

		

	/**
	 * Single Jackson mapper shared through this static field.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();

	

	/**
	 * A Map instance is copied entry by entry. Otherwise every public field, including inherited
	 * ones, is read with Field.get, and any read failure is rethrown wrapped. The result is always
	 * a new HashMap.
	 */
	public static Map<String, Object> getFieldsValues(final Object object) throws ElasticSearchException {
		final Map<String, Object> fieldsValues = new HashMap<>();

		if (ReflectUtil.implement(Map.class, object)) {
			final Map<String, ?> map = (Map<String, ?>) object;
			for (final Entry<String, ?> entry : map.entrySet()) {
				fieldsValues.put(entry.getKey(), entry.getValue());
			}
			return fieldsValues;
		}

		final Class<?> clazz = object.getClass();
		for (final Field field : clazz.getFields()) {
			final String fieldName = field.getName();
			try {
				final Object fieldValue = field.get(object);
				fieldsValues.put(fieldName, fieldValue);
			} catch (final Exception e) {
				throw new ElasticSearchException(e);
			}

		}

		return fieldsValues;
	}

	
	

	/**
	 * For a Class object, maps each public field to its declared type. For an instance, types come
	 * from the values: a non-null value gives its runtime class, so a field declared Object that
	 * holds "x" reports String. Only a null value falls back to the declared type, looked up by
	 * name through getField.
	 */
	public static Map<String, Class<?>> getFieldsTypes(final Object object) throws ElasticSearchException {

		final Map<String, Class<?>> fieldsTypes = new HashMap<>();
		Class<?> clazz = object.getClass();
		if (Class.class.equals(clazz)) {
			clazz = (Class<?>) object;
			// Attributes from Fields
			for (final Field field : clazz.getFields()) {
				final String fieldName = field.getName();
				final Class<?> fieldType = field.getType();

				fieldsTypes.put(fieldName, fieldType);
			}
			return fieldsTypes;
		} 
			
		final Map<String, ?> fieldsValues = getFieldsValues(object);
		

		for (final Entry<String, ?> fieldEntry : fieldsValues.entrySet()) {
			final String fieldName = fieldEntry.getKey();

			// Type from Value instance class
			final Object fieldValue = fieldEntry.getValue();
			Class<?> fieldType = null;
			try {
				// For a Map holding a null value, this lookup runs against the map's own class and
				// throws ElasticSearchException unless that class has a public field with the same
				// name.
				if (fieldValue == null) {
					fieldType = clazz.getField(fieldName).getType();					
				} else {
					fieldType = fieldValue.getClass();
				}
			} catch (final Exception e) {
				throw new ElasticSearchException(e);
			}

			fieldsTypes.put(fieldName, fieldType);

		}

		return fieldsTypes;
	}
	
	
	/**
	 * Returns the name attribute of a Spring Data Field annotation on the field, exactly as
	 * written, or null when the field has no such annotation.
	 */
	public static String getAnnotatedJsonFieldName(final Field javaField) {
		String jsonFieldName = null;
		
		for (final Annotation annotation : javaField.getAnnotations()) {
			final Class<? extends Annotation> type = annotation.annotationType();		
			if (org.springframework.data.elasticsearch.annotations.Field.class.equals(type) ) {
				final org.springframework.data.elasticsearch.annotations.Field springField = (org.springframework.data.elasticsearch.annotations.Field) annotation;
				jsonFieldName = springField.name(); 
			}
		}

		return jsonFieldName;
	}

	/**
	 * For an object that is or extends SpringDataDocumentModel, steps one level up from its
	 * runtime class to the superclass; any other object yields its runtime class.
	 */
	public static Class<?> getFieldsClass(final Object object) {
		Class<?> fieldsClass = object.getClass();
		if(extend(SpringDataDocumentModel.class, object)) {
			// filter inserted value
			fieldsClass = fieldsClass.getSuperclass();
		}
		return fieldsClass;
	}

	// Checks whether the object (or the class it denotes) is or implements the given interface
	public static boolean implement(final Class<?> interfaze, final Object object) {
		// For a Class object, matches the class itself, then each interface it directly declares
		// and, recursively, their superinterfaces. Interfaces reached only through a superclass
		// are not checked, so with B extends A and only A implementing Map, B.class gives false.
		// An instance uses isInstance, which covers the whole hierarchy.
		boolean implement = false;
		if (Class.class.equals(object.getClass())) {
			final Class<?> clazz = (Class<?>) object;
			implement = interfaze.equals(clazz);
			if (!implement) {
				
				for (final Class<?> currentInterface : clazz.getInterfaces()) {
					implement = interfaze.equals(currentInterface) || ReflectUtil.implement(interfaze, currentInterface);
					if (implement) {
						break;
					}
				}
				
			}
		} else {		
			implement = interfaze.isInstance(object);
		}

		return implement;

	}

	// Checks whether the object (or the class it denotes) is or extends the given class
	public static boolean extend(final Class<?> superClass, final Object object) {
		// For a Class object, walks the superclass chain up to null, comparing each class, so an
		// interface argument matches only itself. An instance uses isInstance, which also accepts
		// interfaces.
		boolean extend = false;
		if (Class.class.equals(object.getClass())) {
			Class<?> clazz = (Class<?>) object;

			while (!extend && clazz != null) {
				extend = superClass.equals(clazz);
				if (!extend) {
					clazz = clazz.getSuperclass();
				}
			}
		} else {
			extend = superClass.isInstance(object);
		}
		return extend;
	}

}
