package com.drarara.xdi.elasticsearch.json;

import com.google.common.primitives.Primitives;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.Messages;
import com.drarara.xdi.elasticsearch.common.ReflectUtil;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import jakarta.json.stream.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class JsonDocumentInstanciator permits to instantiate a document read in
 * an input JSON {@link JsonParser} into a Java object following its Java class
 * definition (defined by its constructor). All concepts of a JSON document are
 * handled in this class: objects, arrays, key/value, key (string), nullable
 * value, string, number, boolean (true/false).
 */
public class JsonDocumentInstanciator {

    /** The package name related to JSON schemas. */
    private String packageName = "";

    /** The constructor of the Java class of the document being instantiated. */
    private Constructor<? extends SpringDataDocumentModel> documentConstructor;

    /** The known Java base classes type of arrays. */
    private Map<String, Class<?>> arraysTypes;

    /** The preloaded Java fields related to Elastic fields. */
    private final Map<Class<?>, Map<String, String>> fieldsElasticJava;

    /**
     * The Elastic field names of all inner objects encountered in JSON
     * document. This field name are kept when finding corresponding inner
     * object for Java process.
     */
    private Deque<String> fieldNames = new ArrayDeque<>();

    /** The index of Java fields of all known classes. */
    private Map<Class<?>, Map<String, Class<?>>> classFieldsTypes = new HashMap<>(
            );

    /** The inner object levels. */
    private Deque<Integer> levels = new ArrayDeque<>();

    /** The constructors of class documents. */
    private Map<String, Constructor<?>> constructors = new HashMap<>();

    /**
     * Flag used to unstack the whole implicit document object encountered
     * at the beginning of Json document during process.
     */
    private boolean isRoot = true;

    /** The parsing event cache. */
    private JsonParser.Event event;

    /** Constant used to define the String type. */
    private static final Class<String> STRING_TYPE = String.class;

    /** Constant used to define the Number type. */
    private static final Class<Number> NUMBER_TYPE = Number.class;

    /** Constant used to define the boolean type. */
    private static final Class<Boolean> BOOLEAN_TYPE = Boolean.class;

    /** Constant used to define the initial level of JSON document. */
    public final static int ROOT_LEVEL = 0;

    /** Constant used to define the initial level of document fields. */
    public final static int DOCUMENT_FIELDS_LEVEL = 1;

    /**
     * Instantiates a new Json document instanciator.
     *
     * @param documentConstructor the document constructor
     * @param jsonSchemaParser the Json schema parser
     */
    public JsonDocumentInstanciator(
            final Constructor<? extends SpringDataDocumentModel> documentConstructor,
            final JsonSchemaParser jsonSchemaParser) {
        this.documentConstructor = documentConstructor;
        arraysTypes = jsonSchemaParser.getArraysTypes();
        fieldsElasticJava = jsonSchemaParser.getFieldsElasticJava();
    }

    /**
     * Instantiate a document object following document constructor and
     * processing parsing events.
     *
     * @param jsonParser the Json parser
     * @param rootStartEvent the root start event which is neither an array nor
     * an object
     * @return the spring data document model
     * @throws ElasticSearchException if an error occurs during process
     */
    public SpringDataDocumentModel instanciate(final JsonParser jsonParser,
            final JsonParser.Event rootStartEvent) throws ElasticSearchException {
        // The level stack always holds one counter per nesting frame; starting at ROOT_LEVEL means
        // the first START_OBJECT raises it to DOCUMENT_FIELDS_LEVEL, which is treated as the
        // document itself rather than an inner object.
        levels.clear();
        levels.add(ROOT_LEVEL);
        fieldNames.clear();
        SpringDataDocumentModel document = null;
        try {
            document = documentConstructor.newInstance();
            // The caller has already consumed the first event, so set must use rootStartEvent once
            // instead of reading a new one; isRoot makes the first loop pass skip
            // jsonParser.next().
            isRoot = true;
            event = rootStartEvent;
            set(jsonParser, document);
        } catch (final Exception exception) {
            // Any reflection or parsing failure, including a runtime exception from a nested call,
            // leaves through this wrapper, so callers only ever see ElasticSearchException.
            throw new ElasticSearchException(exception);
        }
        return document;
    }

    /**
     * Set complex object from the JSON parser. The construction is made by
     * processing parsing events based on Java class field order. "isRoot"
     * flag is used to resolve the implicit unstacking of the whole document
     * object.
     *
     * @param jsonParser the Json parser
     * @param object the object which is set with data from JSON
     * @throws ElasticSearchException if an error occurs during process
     */
    private void set(final JsonParser jsonParser, final Object object)
            throws ElasticSearchException {
        // A List target receives items in order; any other target receives named fields, which
        // need the Elastic field name stacked by a preceding KEY_NAME event.
        final boolean isArray = ReflectUtil.implement(List.class, object);
        List<Object> array = null;
        final Class<?> fieldsClass = ReflectUtil.getFieldsClass(object);
        final Map<String, Class<?>> fieldsTypes = ReflectUtil
                .getFieldsTypes(fieldsClass);
        if (isArray) {
            array = (List<Object>) object;
        } else if (!classFieldsTypes.containsKey(fieldsClass)) {
            classFieldsTypes.put(fieldsClass, fieldsTypes);
        }
        boolean end = false;
        while (!end) {
            // Only the very first iteration of the outermost call reuses the cached event; every
            // nested call reads its own events from the parser.
            if (isRoot) {
                isRoot = false;
            } else {
                event = jsonParser.next();
            }
            switch (event) {
            case START_ARRAY:
                setStartArray(isArray, array, fieldsClass, object, jsonParser);
                break;
            case START_OBJECT:
                setStartObject(isArray, array, fieldsClass, object, jsonParser);
                break;
            case KEY_NAME:
                setKey(fieldsClass, object, jsonParser);
                break;
            case VALUE_STRING:
                setString(isArray, array, fieldsClass, object, jsonParser);
                break;
            case VALUE_NUMBER:
                setNumber(isArray, array, fieldsClass, object, jsonParser);
                break;
            case VALUE_TRUE:
                setTrue(isArray, array, fieldsClass, object);
                break;
            case VALUE_FALSE:
                setFalse(isArray, array, fieldsClass, object);
                break;
            case VALUE_NULL:
                setNull(isArray, array, fieldsClass, object);
                break;
            case END_OBJECT:
                // Closing an object lowers the current frame's counter by one, so a START_OBJECT
                // and its END_OBJECT leave the level unchanged.
                final int level = levels.removeLast();
                levels.add(level - 1);
                end = true;
                break;
            case END_ARRAY:
                // END_ARRAY does not touch the level stack, since setStartArray never raised it.
                end = true;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Sets the array item which is an object or inner field which is an object.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @param jsonParser the Json parser
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setStartObject(final boolean isArray,
            final List<Object> array, final Class<?> fieldsClass,
            final Object object, final JsonParser jsonParser)
            throws ElasticSearchException {
        // The current frame's counter goes up on every START_OBJECT; only the first object at
        // frame level 0 (the document body) is absorbed without creating a new instance.
        final int level = levels.removeLast();
        levels.add(level + 1);
        // Example: the document body raises 0 to 1 and is skipped; a nested object raises 1 to 2
        // and gets its own instance.
        if (DOCUMENT_FIELDS_LEVEL < level + 1) {
            // Skip the document level to support only inner nested object.
            Object innerObject = null;
            try {
                if (isArray) {
                    // Array items start in a fresh frame already at DOCUMENT_FIELDS_LEVEL, so
                    // their first START_OBJECT is handled as a nested object; the frame is popped
                    // after the item is built.
                    levels.add(DOCUMENT_FIELDS_LEVEL);
                    fieldNames.add(JsonSchemaParser.ITEMS);
                    // The item class key is the dotted path of stacked field names ending in
                    // "items", for example "address.items" for objects inside the address array.
                    final String innerObjectName = new StringBuilder(
                            packageName).append(String.join(JsonSchemaParser.PACKAGE_SEPARATOR, fieldNames))
                                    .toString();
                    Constructor<?> constructor = constructors
                            .get(innerObjectName);
                    if (constructor == null) {
                        final Class<?> innerObjectType = arraysTypes
                                .get(innerObjectName);
                        // If arraysTypes has no entry for this path, innerObjectType is null and
                        // the resulting exception is wrapped below.
                        constructor = innerObjectType.getConstructor();
                        constructors.put(innerObjectName, constructor);
                    }
                    innerObject = constructor.newInstance();
                    set(jsonParser, innerObject);
                    array.add(innerObject);
                    fieldNames.removeLast();
                    levels.removeLast();
                } else {
                    // The field's Java name stays on the stack while the inner object is parsed so
                    // that deeper item paths, which arraysTypes keys by Java names, include it; it
                    // is removed only after the field has been assigned.
                    final String fieldName = fieldNames.removeLast();
                    final Class<?> fieldType = getAndCheckFieldType(fieldsClass,
                            fieldName);
                    final String javaFieldName = getJavaFieldName(fieldsClass, fieldName);
                    fieldNames.add(javaFieldName);
                    innerObject = fieldType.getConstructor().newInstance();
                    set(jsonParser, innerObject);
                    final Field field = fieldsClass.getDeclaredField(javaFieldName);
                    field.set(object, innerObject);
                    fieldNames.removeLast();
                }
            } catch (final Exception exception) {
                throw new ElasticSearchException(exception);
            }
        }
    }

    /**
     * Store key Java field name related to an Elastic field name.
     *
     * @param fieldsClass the field class document
     * @param object the object
     * @param jsonParser the Json parser
     */
    private void setKey(final Class<?> fieldsClass, final Object object,
            final JsonParser jsonParser) {
        // For documents, a reserved Spring Data keyword is replaced by the name of the public Java
        // field whose annotated JSON name matches it; if several fields match, the last one wins.
        String fieldName = jsonParser.getString();
        if (ReflectUtil.extend(SpringDataDocumentModel.class, object)
                && SpringDataKeyword.contains(fieldName)) {
            final Class<SpringDataDocumentModel> classDocument = (Class<SpringDataDocumentModel>) fieldsClass;
            final Field[] javaFields = classDocument.getFields();
            for (final Field javaField : javaFields) {
                final String jsonFieldName = ReflectUtil
                        .getAnnotatedJsonFieldName(javaField);
                if (fieldName.equals(jsonFieldName)) {
                    final String javaFieldName = javaField.getName();
                    fieldName = javaFieldName;
                }
            }
        }
        // Each key is pushed here and popped by the value handler that consumes it, so every key
        // must be followed by exactly one value event.
        fieldNames.add(fieldName);
    }

    /**
     * Sets the 'false' primitive.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setFalse(final boolean isArray, final List<Object> array,
            final Class<?> fieldsClass, final Object object)
            throws ElasticSearchException {
        if (isArray) {
            addPrimitiveInArray(array, BOOLEAN_TYPE, false);
        } else {
            setPrimitive(fieldsClass, object, BOOLEAN_TYPE, false);
        }
    }

    /**
     * Sets the 'true' primitive.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setTrue(final boolean isArray, final List<Object> array,
            final Class<?> fieldsClass, final Object object)
            throws ElasticSearchException {
        if (isArray) {
            addPrimitiveInArray(array, BOOLEAN_TYPE, true);
        } else {
            setPrimitive(fieldsClass, object, BOOLEAN_TYPE, true);
        }
    }

    /**
     * Sets the array item which is a number primitive or field value which is
     * a number.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @param jsonParser the Json parser
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setNumber(final boolean isArray, final List<Object> array,
            final Class<?> fieldsClass, final Object object,
            final JsonParser jsonParser) throws ElasticSearchException {
        // Integral numbers become Long and all others BigDecimal, so a Java field must be declared
        // as Number itself to pass the type check in setPrimitive.
        final Number expectedPrimitiveValue = jsonParser.isIntegralNumber() ? jsonParser
                .getLong()
                : jsonParser.getBigDecimal();
        if (isArray) {
            addPrimitiveInArray(array, NUMBER_TYPE, expectedPrimitiveValue);

        } else {
            setPrimitive(fieldsClass, object, NUMBER_TYPE,
                    expectedPrimitiveValue);
        }
    }

    /**
     * Sets the array item which is a string primitive or field value which is a
     * string.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @param jsonParser the Json parser
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setString(final boolean isArray, final List<Object> array,
            final Class<?> fieldsClass, final Object object,
            final JsonParser jsonParser) throws ElasticSearchException {
        final String expectedPrimitiveValue = jsonParser.getString();
        if (isArray) {
            addPrimitiveInArray(array, STRING_TYPE, expectedPrimitiveValue);
        } else {
            setPrimitive(fieldsClass, object, STRING_TYPE,
                    expectedPrimitiveValue);
        }
    }

    /**
     * Sets the array item which is an array or inner field which is an array.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @param jsonParser the Json parser
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setStartArray(final boolean isArray,
            final List<Object> array, final Class<?> fieldsClass,
            final Object object, final JsonParser jsonParser)
            throws ElasticSearchException {
        final List<Object> innerArray = new ArrayList<>();
        if (isArray) {
            // A nested array pushes "items" so that its elements resolve types under a path such
            // as "tags.items.items".
            fieldNames.add(JsonSchemaParser.ITEMS);
            set(jsonParser, innerArray);
            array.add(innerArray);
            fieldNames.removeLast();
        } else {
            // The field's Java name stands on the stack while the items are read, as for inner
            // objects.
            final String fieldName = getJavaFieldName(fieldsClass, fieldNames.removeLast());
            fieldNames.add(fieldName);
            set(jsonParser, innerArray);
            fieldNames.removeLast();
            try {
                final Field field = fieldsClass.getDeclaredField(fieldName);
                field.set(object, innerArray);
            } catch (final Exception exception) {
                throw new ElasticSearchException(exception);
            }

        }
    }

    /**
     * Sets the array item which is 'null' primitive or field value which is
     * 'null' taking in account the field nullable.
     *
     * @param isArray the is array
     * @param array the array
     * @param fieldsClass the field class document
     * @param object the object
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setNull(final boolean isArray, final List<Object> array,
            final Class<?> fieldsClass, final Object object)
            throws ElasticSearchException {
        if (isArray) {
            array.add(null);
        } else {
            // The key is popped before validation, so the name stack stays balanced even when the
            // field is unknown.
            final String fieldName = fieldNames.removeLast();
            // Check field exists
            getAndCheckFieldType(fieldsClass, fieldName);
            try {
                final Field field = fieldsClass.getDeclaredField(getJavaFieldName(fieldsClass, fieldName));
                field.set(object, null);
            } catch (final Exception exception) {
                throw new ElasticSearchException(exception);
            }
        }
    }

    /**
     * Set object field with its primitive value where its type is checked with
     * the primitive type to avoid a processing default related a non
     * respecting, by the document, of the schema provided when Json editor is
     * built.
     *
     * @param objectClass the object class
     * @param object the object
     * @param primitiveClass the primitive class
     * @param primitiveValue the primitive value
     * @throws ElasticSearchException if an error occurs during process
     */
    private void setPrimitive(final Class<?> objectClass, final Object object,
            final Class<?> primitiveClass, final Object primitiveValue)
            throws ElasticSearchException {
        // Each scalar value consumes the key pushed for it.
        final String elasticFieldName = fieldNames.removeLast();
        final Class<?> fieldType = getAndCheckFieldType(objectClass,
                elasticFieldName);

        final Class<?> harmonizedPrimitiveType = Primitives
                .wrap(primitiveClass);
        final Class<?> harmonizedFieldType = Primitives.wrap(fieldType);
        // Wrapping both types lets a primitive field such as boolean match its boxed JSON type
        // Boolean.
        if (harmonizedPrimitiveType.equals(harmonizedFieldType)) {
            try {
                final Field field = objectClass.getDeclaredField(
                        getJavaFieldName(objectClass, elasticFieldName));
                field.set(object, primitiveValue);
            } catch (final Exception exception) {
                throw new ElasticSearchException(exception);
            }
        } else {
            throw new ElasticSearchException(String.format(Messages
                    .getString(Messages.WRONG_TYPE), elasticFieldName,
                    harmonizedFieldType.getName(),
                    harmonizedPrimitiveType.getName()));
        }
    }

    /**
     * Add primitive value in array, checking type is conformed with the one
     * parsed from schema.
     *
     * @param array the array
     * @param primitiveClass the primitive class
     * @param primitiveValue the primitive value
     * @throws ElasticSearchException if an error occurs during process
     */
    private void addPrimitiveInArray(final List<Object> array,
            final Class<?> primitiveClass, final Object primitiveValue)
            throws ElasticSearchException {
        // Scalar item types are looked up under the current field path plus ".items", for example
        // "tags.items".
        final String itemName = new StringBuilder(packageName).append(String
                .join(JsonSchemaParser.PACKAGE_SEPARATOR, fieldNames)).append(JsonSchemaParser.PACKAGE_SEPARATOR).append(JsonSchemaParser.ITEMS).toString();
        final Class<?> expectedType = arraysTypes.get(itemName);
        // If the path is missing from arraysTypes, expectedType is null and this line will fail.
        final Class<?> harmonizedExpectedType = Primitives.wrap(expectedType);
        final Class<?> harmonizedActualType = Primitives
                .wrap(primitiveClass);
        if (harmonizedExpectedType.equals(harmonizedActualType)) {
            array.add(primitiveValue);
        } else {
            throw new ElasticSearchException(String.format(Messages
                    .getString(Messages.WRONG_TYPE), fieldNames.peekLast(),
                    harmonizedExpectedType.getName(),
                    harmonizedActualType.getName()));
        }
    }

    /**
     * Gets the Java field name of an Elastic field name through the class's name mapping. A class
     * without a mapping, or a name missing from it, keeps the Elastic name.
     *
     * @param objectClass the object class
     * @param elasticFieldName the Elastic field name
     * @return the Java field name
     */
    private String getJavaFieldName(final Class<?> objectClass,
            final String elasticFieldName) {
        final Map<String, String> fieldsNameElasticJava = fieldsElasticJava
                .get(objectClass);
        return fieldsNameElasticJava == null ? elasticFieldName
                : fieldsNameElasticJava.getOrDefault(elasticFieldName, elasticFieldName);
    }

    /**
     * Gets the field type from its object class and field name after the field
     * name mapping based on pre-processed data and checks that.
     *
     * @param objectClass the object class
     * @param elasticFieldName the Elastic field name
     * @return the field type
     * @throws ElasticSearchException if an error occurs during process
     */
    private Class<?> getAndCheckFieldType(final Class<?> objectClass,
            final String elasticFieldName) throws ElasticSearchException {
        final Map<String, String> fieldsNameElasticJava = fieldsElasticJava
                .get(objectClass);
        final String javaFieldName = fieldsNameElasticJava == null
                ? elasticFieldName
                : fieldsNameElasticJava.get(elasticFieldName);
        // Throws if objectClass was never registered by set, which happens for classes reached
        // only through lists.
        final Class<?> fieldType = classFieldsTypes.get(objectClass)
                .get(javaFieldName);
        if (fieldType == null) {
            throw new ElasticSearchException(String.format(
                    Messages.getString(Messages.UNKNOWN_FIELD), elasticFieldName,
                    objectClass.getName()));
        }
        return fieldType;
    }

}
