/*
 * Generates document classes at runtime with ByteBuddy and wires one Spring Data Elasticsearch
 * repository and one SpringDataComponent to each index. All of the work happens in the
 * constructor, and the getters only read the maps it fills. The constructor first builds a public
 * abstract subclass of SpringDataDocumentModel with one public field per fieldsTypes entry. It
 * then builds a concrete subclass per index, annotated with @Document(indexName = index), a
 * SimpleElasticsearchRepository over that subclass, and a component wrapping the repository. A
 * field name matched by SpringDataKeyword is declared under a numbered substitute name, and
 * getDocumentField maps the original name back to the declared field.
 */
package com.drarara.xdi.elasticsearch.factory;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.drarara.xdi.elasticsearch.common.JavaIdentifierNormalizer;
import com.drarara.xdi.elasticsearch.json.SpringDataKeyword;
import com.drarara.xdi.elasticsearch.springdata.SpringDataComponent;
import com.drarara.xdi.elasticsearch.springdata.SpringDataDocumentModel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.modifier.ModifierContributor;
import net.bytebuddy.description.modifier.TypeManifestation;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;

import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.convert.ElasticsearchConverter;
import org.springframework.data.elasticsearch.core.mapping.ElasticsearchPersistentEntity;
import org.springframework.data.elasticsearch.core.mapping.ElasticsearchPersistentProperty;
import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;
import org.springframework.data.elasticsearch.repository.support.ElasticsearchEntityInformation;
import org.springframework.data.elasticsearch.repository.support.ElasticsearchEntityInformationCreator;
import org.springframework.data.elasticsearch.repository.support.ElasticsearchEntityInformationCreatorImpl;
import org.springframework.data.elasticsearch.repository.support.SimpleElasticsearchRepository;
import org.springframework.data.mapping.context.MappingContext;

public class SpringDataContextFactory {
	private static final String INDEX_NAME = "indexName";

	/**
	 * Filled by createConcreteDocumentClass with one entry per index, and handed out as this same
	 * map by getIndexDocumentAssociation.
	 */
	private final Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentClasses = new HashMap<>();
	/**
	 * Holds one component per index, stored with a wildcard type and cast on the way out in
	 * getComponentInstance.
	 */
	private final Map<String, SpringDataComponent<? extends SpringDataDocumentModel>> componentInstances = new HashMap<>();

	private static final String CONCRETE_DOCUMENT_IDENTIFIER = "Document";
	public static final String ABSTRACT_DOCUMENT_NAME = "Abstract" + CONCRETE_DOCUMENT_IDENTIFIER;

	private ElasticsearchOperations elasticsearchOperations;
	private ElasticsearchEntityInformationCreator entityInformationCreator;

	private Class<? extends SpringDataDocumentModel> abstractDocumentClass;

	private Map<String, Field> documentFields = new HashMap<>();
	/**
	 * Maps an original keyword field name to the substitute name it was declared under.
	 * setAllFields fills it, so it must run before the field scan and before any getDocumentField
	 * call.
	 */
	private Map<String, String> keywordSurrogates = new HashMap<>();

	public SpringDataContextFactory(ClassLoader classLoader, ElasticsearchClient elasticsearchClient,
			Set<String> indices, Map<String, Class<?>> fieldsTypes) {
		// Creating abstract document.
		abstractDocumentClass = setAllFields(new ByteBuddy().subclass(SpringDataDocumentModel.class)
				.name(ABSTRACT_DOCUMENT_NAME).modifiers(TypeManifestation.ABSTRACT, Visibility.PUBLIC), fieldsTypes)
						.make()
						.load(classLoader)
						.getLoaded();

		// Class.getFields returns every public field, including inherited public ones, so the
		// fields defined public in setAllFields are all picked up.
		for (Field field : abstractDocumentClass.getFields()) {
			String fieldName = field.getName();
			fieldName = keywordSurrogates.getOrDefault(fieldName, fieldName);
			// No substitute name is ever a key of keywordSurrogates, so each key here is the
			// declared name. For example, keyword "id" is stored under "id0".
			documentFields.put(fieldName, field);
		}

		// Tool used to create an elasticsearch repository.
		elasticsearchOperations = new ElasticsearchTemplate(elasticsearchClient);

		// The template's mapping context is what ElasticsearchEntityInformationCreatorImpl needs
		// to derive per-class entity information. It has to be ready before
		// createRepositoryInstance runs in the loop below.
		ElasticsearchConverter elasticsearchConverter = elasticsearchOperations.getElasticsearchConverter();
		MappingContext<? extends ElasticsearchPersistentEntity<?>, ElasticsearchPersistentProperty> mappingContext = elasticsearchConverter
				.getMappingContext();
		entityInformationCreator = new ElasticsearchEntityInformationCreatorImpl(
				(MappingContext<? extends ElasticsearchPersistentEntity<?>, ElasticsearchPersistentProperty>) mappingContext);

		// Creating one document/repository/component version for each index.
		for (String index : indices) {
			// The order per index matters: the class must exist before its repository, and the
			// repository before its component.
			Class<? extends SpringDataDocumentModel> documentClass = createConcreteDocumentClass(index);
			ElasticsearchRepository<? extends SpringDataDocumentModel, String> repository = createRepositoryInstance(
					documentClass);
			createComponentInstance(index, repository);
		}
	}

	private DynamicType.Builder<? extends SpringDataDocumentModel> setAllFields(
			DynamicType.Builder<? extends SpringDataDocumentModel> documentBuilder,
			Map<String, Class<?>> fieldsTypes) {
		DynamicType.Builder<? extends SpringDataDocumentModel> curBuilder = documentBuilder;

		for (Map.Entry<String, Class<?>> fieldEntry : fieldsTypes.entrySet()) {
			String fieldName = fieldEntry.getKey();
			// Choosing the field annotation.
			AnnotationDescription keywordAnnotation;
			// A keyword name is given a substitute Java field name. The annotation still carries
			// the original name under JavaIdentifierNormalizer.FIELD_NAME.
			if (SpringDataKeyword.contains(fieldName)) {
				keywordAnnotation = JavaIdentifierNormalizer.FIELD_BUILDER.define(JavaIdentifierNormalizer.FIELD_NAME, fieldName).build();
				// Using other appropriate names for using not restricted keyword.
				Set<String> existingFieldNames = fieldsTypes.keySet();
				int offset = 0;
				String originalFieldName = fieldName;
				// Tries originalFieldName followed by 0, 1, 2 and so on until the name is free in
				// fieldsTypes. For example, with "id" and "id0" both present, "id0" is skipped and
				// "id1" is chosen.
				for (fieldName = originalFieldName + offset; existingFieldNames.contains(
						fieldName); fieldName = originalFieldName + ++offset) {
				}
				keywordSurrogates.put(originalFieldName, fieldName);
			} else {
				keywordAnnotation = JavaIdentifierNormalizer.DEFAULT_FIELD_ANNOTATION;
			}
			Class<?> fieldType = fieldEntry.getValue();
			// Fields are defined public because the field scan and JsonDocumentComposer both read
			// them through getFields.
			curBuilder = curBuilder
					.defineField(fieldName, fieldType, Visibility.PUBLIC)
					.annotateField(keywordAnnotation);
		}

		return curBuilder;
	}

	public Map<String, Class<? extends SpringDataDocumentModel>> getIndexDocumentAssociation() {
		return indexDocumentClasses;
	}

	public Class<? extends SpringDataDocumentModel> getAbstractDocumentClass() {
		return abstractDocumentClass;
	}

	public Class<? extends SpringDataDocumentModel> getConcreteDocumentClass(String index) {
		return indexDocumentClasses.get(index);
	}

	/**
	 * The lookup works with either the original keyword name or a non-keyword name, and returns
	 * null for an unknown field.
	 */
	public Field getDocumentField(String fieldName) {
		return documentFields.get(keywordSurrogates.getOrDefault(fieldName, fieldName));
	}

	/**
	 * Returns null for an index not passed to the constructor. The cast is unchecked because each
	 * component was built with its own concrete document type.
	 */
	@SuppressWarnings("unchecked")
	public SpringDataComponent<SpringDataDocumentModel> getComponentInstance(String index) {
		SpringDataComponent<SpringDataDocumentModel> component = (SpringDataComponent<SpringDataDocumentModel>) componentInstances
				.get(index);
		return component;
	}

	private Class<? extends SpringDataDocumentModel> createConcreteDocumentClass(String index) {
		// Setting document class name.
		String suffixedDocumentName = index + CONCRETE_DOCUMENT_IDENTIFIER;
		// For index "books" the name passed in is "booksDocument", and the normalizer's result
		// becomes the generated class name.
		String normalizedDocumentName = JavaIdentifierNormalizer.normalizeJavaClassName(suffixedDocumentName);

		// Creating concrete document classes. One for each index.
		Class<? extends SpringDataDocumentModel> documentClass = new ByteBuddy().subclass(abstractDocumentClass)
				.name(normalizedDocumentName)
				.annotateType(AnnotationDescription.Builder.ofType(Document.class).define(INDEX_NAME, index).build())
				.make()
				// The subclasses are resolved against the abstract class, so they are loaded
				// through the abstract class's own loader.
				.load(abstractDocumentClass.getClassLoader())
				.getLoaded();
		// indices is a Set, so each index gets exactly one class here.
		indexDocumentClasses.put(index, documentClass);

		return documentClass;
	}

	private ElasticsearchRepository<? extends SpringDataDocumentModel, String> createRepositoryInstance(
			Class<? extends SpringDataDocumentModel> documentClass) {
		// Entity information is derived from the @Document annotation added above, so the
		// repository targets that index.
		ElasticsearchEntityInformation<? extends SpringDataDocumentModel, String> elasticsearchEntityInformation = entityInformationCreator
				.getEntityInformation(documentClass);

		// Creating one repository instance per index.
		return new SimpleElasticsearchRepository<>(elasticsearchEntityInformation,
				elasticsearchOperations);
	}

	private void createComponentInstance(String index,
			ElasticsearchRepository<? extends SpringDataDocumentModel, String> repository) {
		// Creating one instance per index (repositories ensuring one index at a
		// time).
		SpringDataComponent<? extends SpringDataDocumentModel> component = new SpringDataComponent<>(repository);
		// One component per index, keyed the same way as indexDocumentClasses.
		componentInstances.put(index, component);
	}
}
