package com.drarara.xdi.elasticsearch.json;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.ReflectUtil;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class used to merge original and updated JSON document, document being either
 * an object or an array or primitive value.
 */
public class JsonDocumentMerger {

    /** Constant used to check if decimal separator for a decimal number. */
    private final static String DECIMAL_SEPARATOR = ".";

    /**
     * The class document which should match the Java object documents merged.
     */
    private Class<? extends SpringDataDocumentModel> classDocument;

    /**
     * Constructor of the Json document merger, using to merge document having
     * the specified class.
     *
     * @param classDocument the class document of merged document
     */
    public JsonDocumentMerger(
            final Class<? extends SpringDataDocumentModel> classDocument) {
        this.classDocument = classDocument;
    }

    /**
     * Merge an updated document into the original document and then returns a
     * merged document.
     *
     * @param originalDocument the original document managed before update
     * @param updateDocument the updated document which contains the new update
     * @return the spring data document, merged document
     * @throws ElasticSearchException if an error occurs during process
     */
    public SpringDataDocumentModel mergeJsonDocument(
            final SpringDataDocumentModel originalDocument,
            final SpringDataDocumentModel updateDocument)
            throws ElasticSearchException {
        // The merge starts from the declared document class so that field types, not runtime
        // values, control each decision.
        final Object mergedObject = mergeJsonDocument(classDocument,
                originalDocument, updateDocument);
        final SpringDataDocumentModel mergedDocument = (SpringDataDocumentModel) mergedObject;
        if (mergedDocument != null) {
            String id = null;
            // An id on the update takes precedence; the original id is used only when the update
            // has none.
            if (updateDocument != null) {
                id = updateDocument.getId();
            }
            if (id == null && originalDocument != null) {
                id = originalDocument.getId();
            }
            mergedDocument.setId(id);
        }
        return mergedDocument;
    }

    /**
     * Merge an updated document into the original document and then returns a
     * merged document.
     *
     * @param classObject the object class
     * @param originalObject the original object
     * @param updateObject the update object
     * @return the object, merged document
     * @throws ElasticSearchException if an error occurs during process
     */
    private static Object mergeJsonDocument(final Class<?> classObject,
            final Object originalObject, final Object updateObject)
            throws ElasticSearchException {
        Object mergedObject = null;
        // When both values are null the result is null; when only one is present it is returned as
        // is, without copying.
        if (originalObject != null || updateObject != null) {
            if (originalObject == null) {
                mergedObject = updateObject;
            } else if (updateObject == null) {
                mergedObject = originalObject;
            } else if (Boolean.class.equals(classObject)
                    || String.class.equals(classObject)) {
                mergedObject = updateObject;
            } else if (ReflectUtil.extend(Number.class, classObject)) {
                // Only the update value is used; it is normalized so that, for example, 3 becomes
                // Long 3 and 3.5 becomes BigDecimal 3.5.
                mergedObject = mergeJsonDocumentNumber(updateObject);
            } else if (ReflectUtil.implement(List.class, classObject)) {
                mergedObject = mergeJsonDocumentArray(originalObject,
                        updateObject);
            } else {
                mergedObject = mergeJsonDocumentObject(classObject,
                        originalObject, updateObject);
            }
        }
        return mergedObject;
    }

    /**
     * Merge any type of number but it returns only a 'Long' or a 'BigDecimal'.
     *
     * @param updateDocument the update document
     * @return the document object
     */
    private static Object mergeJsonDocumentNumber(final Object updateDocument) {
        // The decision depends on whether toString contains a ".", so a value printed in exponent
        // form without a dot goes to Long.valueOf and fails.
        final String stringNumber = updateDocument.toString();
        return stringNumber.contains(DECIMAL_SEPARATOR) ? new BigDecimal(
                stringNumber) : Long.valueOf(stringNumber);
    }

    /**
     * Merge document having list type. Only the minimal number of elements is
     * merged because it is not possible to merge extra elements.
     *
     * @param originalDocument the original document
     * @param updateDocument the update document
     * @return the object
     * @throws ElasticSearchException if an error occurs during process
     */
    private static Object mergeJsonDocumentArray(final Object originalDocument,
            final Object updateDocument) throws ElasticSearchException {
        final List<?> originalList = (List<?>) originalDocument;
        final List<?> updateList = (List<?>) updateDocument;
        final int originalSize = originalList.size();
        final int updateSize = updateList.size();
        // Only the common prefix is merged, so elements beyond the shorter list are dropped; for
        // example, lists of 3 and 5 items merge to 3.
        final int minimalSize = Math.min(originalSize, updateSize);
        final List<Object> mergedList = new ArrayList<>(minimalSize);
        Class<?> classElement = null;
        for (int elementIndex = 0; elementIndex < minimalSize; elementIndex++) {
            final Object originalElement = originalList.get(elementIndex);
            final Object updateElement = updateList.get(elementIndex);
            // The element class is taken from the first non-null element and reused for all later
            // ones; it stays null while both elements are null, and the merge then returns null.
            if (classElement == null) {
                if (originalElement != null) {
                    classElement = originalElement.getClass();
                } else if (updateElement != null) {
                    classElement = updateElement.getClass();
                }
            }
            final Object mergedElement = mergeJsonDocument(classElement,
                    originalElement, updateElement);
            mergedList.add(mergedElement);
        }
        return mergedList;
    }

    /**
     * Merge complex data type having fields, by introspection.
     *
     * @param classObject the object class
     * @param originalObject the original document
     * @param updateObject the update document
     * @return the object
     * @throws ElasticSearchException if an error occurs during process
     */
    private static Object mergeJsonDocumentObject(final Class<?> classObject,
            final Object originalObject, final Object updateObject)
            throws ElasticSearchException {
        final Map<String, Object> originalValues = ReflectUtil
                .getFieldsValues(originalObject);
        final Map<String, Object> updateValues = ReflectUtil
                .getFieldsValues(updateObject);
        // Only public fields are merged, and the result is a new instance, so neither input object
        // is modified.
        final Field[] fields = classObject.getFields();
        Object mergedObject = null;
        try {
            final Constructor<?> constructor = classObject.getConstructor();
            mergedObject = constructor.newInstance();
            for (final Field field : fields) {
                final String name = field.getName();
                final Class<?> fieldClass = field.getType();
                // A field absent from either value map is treated as null, so the other side's
                // value is kept.
                final Object originalValue = originalValues.get(name);
                final Object updateValue = updateValues.get(name);
                final Object mergedValue = mergeJsonDocument(fieldClass,
                        originalValue, updateValue);
                field.set(mergedObject, mergedValue);
            }
        } catch (final Exception exception) {
            throw new ElasticSearchException(exception);
        }
        return mergedObject;
    }

}
