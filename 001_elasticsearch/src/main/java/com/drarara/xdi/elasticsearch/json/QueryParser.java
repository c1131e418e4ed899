/*
 * Turns a raw JSON search request body into a Spring Data Elasticsearch query. The constructor
 * first deserializes the text into the Elasticsearch client's SearchRequest, and then runs a fixed
 * series of private steps. Each step reads one part of that request and, only when the part is
 * present or non-empty, copies or converts it onto a shared NativeQueryBuilder. The builder is
 * built once at the end. Rescore entries are handled by parsing each rescore query with a new,
 * nested QueryParser. Duration strings for timeout and scroll are checked against a list of unit
 * suffixes, in a set order.
 */
package com.drarara.xdi.elasticsearch.json;

import co.elastic.clients.elasticsearch._types.ExpandWildcard;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.ScriptField;
import co.elastic.clients.elasticsearch._types.SearchType;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.mapping.RuntimeField;
import co.elastic.clients.elasticsearch._types.mapping.RuntimeFieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.FieldAndFormat;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.FieldCollapse;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import co.elastic.clients.elasticsearch.core.search.HighlighterEncoder;
import co.elastic.clients.elasticsearch.core.search.Rescore;
import co.elastic.clients.elasticsearch.core.search.RescoreQuery;
import co.elastic.clients.elasticsearch.core.search.ScoreMode;
import co.elastic.clients.elasticsearch.core.search.Suggester;
import co.elastic.clients.elasticsearch.core.search.TrackHits;
import co.elastic.clients.elasticsearch.core.search.TrackHits.Kind;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.util.NamedValue;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.Messages;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;
import org.springframework.data.elasticsearch.client.elc.NativeQueryBuilder;
import org.springframework.data.elasticsearch.core.query.HighlightQuery;
import org.springframework.data.elasticsearch.core.query.IndexBoost;
import org.springframework.data.elasticsearch.core.query.IndicesOptions;
import org.springframework.data.elasticsearch.core.query.IndicesOptions.Option;
import org.springframework.data.elasticsearch.core.query.IndicesOptions.WildcardStates;
import org.springframework.data.elasticsearch.core.query.Query;
import org.springframework.data.elasticsearch.core.query.RescorerQuery;
import org.springframework.data.elasticsearch.core.query.ScriptData;
import org.springframework.data.elasticsearch.core.query.ScriptType;
import org.springframework.data.elasticsearch.core.query.ScriptedField;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightFieldParameters;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightFieldParameters.HighlightFieldParametersBuilder;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightParameters;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightParameters.HighlightParametersBuilder;

/**
 * Each instance does all of its work in the constructor and afterwards only hands out the finished
 * query; the class itself never rebuilds or changes it.
 */
public class QueryParser {

	/**
	 * Unit suffixes that duration matches against the end of the string. "ms", "micros" and
	 * "nanos" also end in "s", so they have to be tested before SECOND.
	 */
	private static final String DAY = "d";
	private static final String HOUR = "h";
	private static final String MINUTE = "m";
	private static final String SECOND = "s";
	private static final String MILLI_SECOND = "ms";
	private static final String MICRO_SECOND = "micros";
	private static final String NANO_SECOND = "nanos";
	/**
	 * One shared mapper serves two purposes: deserializing the whole request body and converting
	 * JsonData script parameters back into JSON values or Java types.
	 */
	private static final JsonpMapper JSON_MAPPER = new JacksonJsonpMapper();

	/**
	 * Set once, at the start of the constructor; every conversion step reads from it and none of
	 * them writes to it.
	 */
	private SearchRequest searchRequest;
	/**
	 * Collects the converted settings. A step that finds nothing to copy leaves the builder's own
	 * default for that setting untouched.
	 */
	private NativeQueryBuilder nativeQueryBuilder = NativeQuery.builder();
	/**
	 * Assigned only by the last statement of the constructor, so when construction completes it
	 * always holds the built query.
	 */
	private Query query;

	public QueryParser(final String rawQueryAsString) throws ElasticSearchException {
		// The try-with-resources closes the parser once deserialization and every step have
		// finished, and also when any of them throws.
		try (JsonParser jsonParser = Json.createParser(new StringReader(rawQueryAsString));) {
			// Reads the whole body in one pass; each step below then reads typed accessors and
			// does no further JSON parsing of its own.
			this.searchRequest = SearchRequest._DESERIALIZER.deserialize(jsonParser, JSON_MAPPER);
			// The steps are independent of each other: each reads its own part of searchRequest
			// and calls its own builder setter. timeout, scrollTime and rescorerQueries are the
			// only steps declared to throw ElasticSearchException.
			this.query();
			this.pageable();
			this.suggester();
			this.sort();
			this.aggregations();
			this.scriptedField();
			this.searchExtensions();
			this.filter();
			this.fieldCollapse();
			this.trackScores();
			this.minScore();
			this.preference();
			this.fields();
			this.route();
			this.indicesBoost();
			this.storedFields();
			this.searchType();
			this.trackTotalHits();
			this.explain();
			this.searchAfter();
			this.requestCache();
			this.runtimeFields();
			this.indicesOptions();
			this.highlightQuery();
			this.timeout();
			this.scrollTime();
			this.rescorerQueries();
			// The build comes after every step, so the built query contains everything the steps
			// added.
			this.query = this.nativeQueryBuilder.build();
		}
	}

	public Query getQuery() {
		return this.query;
	}

	/**
	 * If the body has no query, nothing is set here and the builder uses its default.
	 */
	private void query() {
		final co.elastic.clients.elasticsearch._types.query_dsl.Query dslQuery = this.searchRequest.query();
		if (dslQuery != null) {
			this.nativeQueryBuilder.withQuery(dslQuery);
		}
	}

	/**
	 * A page request is only created when size is present. from is a document offset, turned into
	 * the page that starts there: from=20 and size=10 give page 2 of size 10. An offset between
	 * two page starts gives the page before it. Without size, from is ignored.
	 */
	private void pageable() {
		final Integer from = this.searchRequest.from();
		final Integer requestSize = this.searchRequest.size();
		if (requestSize != null) {
			final int size = requestSize.intValue();
			final PageRequest pageRequest;
			if (from == null) {
				pageRequest = PageRequest.ofSize(size);
			} else {
				// Integer division rounds the offset down to a page index. For example, from=25
				// and size=10 give 25 / 10 = 2, which is page 2 and starts at offset 20, so
				// offsets 20 to 24 are never skipped.
				pageRequest = PageRequest.of(from.intValue() / size, size);
			}
			this.nativeQueryBuilder.withPageable(pageRequest);
		}
	}

	private void suggester() {
		final Suggester suggest = this.searchRequest.suggest();
		if (suggest != null) {
			this.nativeQueryBuilder.withSuggester(suggest);
		}
	}

	/**
	 * The sort options are passed on in request order; an absent sort arrives here as an empty
	 * list, not null.
	 */
	private void sort() {
		final List<SortOptions> sort = this.searchRequest.sort();
		if (!sort.isEmpty()) {
			this.nativeQueryBuilder.withSort(sort);
		}
	}

	/**
	 * Each aggregation is registered under its request name, one call per entry.
	 */
	private void aggregations() {
		final Map<String, Aggregation> aggregations = this.searchRequest.aggregations();
		if (!aggregations.isEmpty()) {
			for (final Entry<String, Aggregation> aggregationEntry : aggregations.entrySet()) {
				this.nativeQueryBuilder.withAggregation(aggregationEntry.getKey(), aggregationEntry.getValue());
			}
		}
	}

	/**
	 * Entries with a null value are skipped. So are scripts that have neither inline source nor a
	 * stored id, because scriptData returns null for them.
	 */
	private void scriptedField() {
		final Map<String, ScriptField> scriptFields = this.searchRequest.scriptFields();
		if (!scriptFields.isEmpty()) {
			for (final Entry<String, ScriptField> scriptFieldEntry : scriptFields.entrySet()) {
				final String name = scriptFieldEntry.getKey();
				final ScriptField script = scriptFieldEntry.getValue();
				if (script != null) {
					final ScriptData scriptData = scriptData(name, script.script());
					if (scriptData != null) {
						this.nativeQueryBuilder.withScriptedField(new ScriptedField(name, scriptData));
					}
				}
			}
		}
	}

	/**
	 * Builds Spring ScriptData from a client Script. Returns null when the script has neither
	 * source nor id, so the caller can drop that entry.
	 */
	private static ScriptData scriptData(final String name, final Script script) {
		ScriptData scriptData = null;
		ScriptType scriptType = null;
		String lang = null;
		String source = null;
		final Map<String, Object> objectParams = new HashMap<>();

		// Inline source wins. The stored id is used only when there is no source, and in that case
		// the id goes into the source slot of ScriptData.
		if (script.source() != null) {
			scriptType = ScriptType.INLINE;
			lang = script.lang();
			source = script.source();
		} else if (script.id() != null) {
			scriptType = ScriptType.STORED;
			lang = script.lang();
			source = script.id();
		}

		// Parameters are converted even when neither source nor id is set; in that case the
		// converted map is simply thrown away.
		final Map<String, JsonData> jsonParams = script.params();

		for (final Entry<String, JsonData> jsonParam : jsonParams.entrySet()) {
			objectParams.put(jsonParam.getKey(), getValue(jsonParam.getValue()));
		}

		// The field's request name is also passed to ScriptData, alongside the type, language,
		// source and parameters.
		if (scriptType != null) {
			scriptData = new ScriptData(scriptType, lang, source, name, objectParams);
		}

		return scriptData;
	}

	/**
	 * Converts a script parameter into a plain Java value for ScriptData. NUMBER is read as the
	 * Number that holds it whole, and JSON null or any other type yields null, which is still
	 * stored under its key.
	 */
	private static Object getValue(final JsonData data) {
		Object value = null;
		// The parameter is turned back into a JSON value so that its type can be checked before it
		// is converted.
		final JsonValue jsonValue = data.toJson(JSON_MAPPER);
		final ValueType valueType = jsonValue.getValueType();
		switch (valueType) {
			case ARRAY:
				value = toJavaList(jsonValue.asJsonArray());
				break;
			case OBJECT:
				// Nested objects and arrays go through toJavaValue.
				value = toJavaMap(jsonValue.asJsonObject());
				break;
			case STRING:
				// STRING and NUMBER are read through the mapper. The nested cases instead walk the
				// JsonValue itself.
				value = data.to(String.class, JSON_MAPPER);
				break;
			case NUMBER:
				value = data.to(Number.class, JSON_MAPPER);
				break;
			case TRUE:
				value = Boolean.TRUE;
				break;
			case FALSE:
				value = Boolean.FALSE;
				break;
			case NULL:
			default:
				// Do nothing
				break;
		}
		return value;
	}

	/**
	 * Keys are kept and each value is converted recursively; HashMap does not keep the object's
	 * key order.
	 */
	private static Map<String, Object> toJavaMap(final JsonObject jsonObject) {
		final Map<String, Object> map = new HashMap<>();
		for (final Entry<String, JsonValue> entry : jsonObject.entrySet()) {
			map.put(entry.getKey(), toJavaValue(entry.getValue()));
		}
		return map;
	}

	/**
	 * Elements keep their array order, and each one is converted recursively, nested arrays and
	 * objects included.
	 */
	private static List<Object> toJavaList(final JsonArray jsonArray) {
		final List<Object> list = new ArrayList<>();
		for (final JsonValue value : jsonArray) {
			list.add(toJavaValue(value));
		}
		return list;
	}

	/**
	 * Recursive JSON-to-Java conversion. Objects become HashMaps, arrays become ArrayLists, and
	 * numbers keep their exact value. The depth follows the input nesting.
	 */
	private static Object toJavaValue(final JsonValue jsonValue) {
		switch (jsonValue.getValueType()) {
			case ARRAY:
				return toJavaList(jsonValue.asJsonArray());
			case OBJECT:
				return toJavaMap(jsonValue.asJsonObject());
			case STRING:
				// The cast is valid because the STRING value type always comes with a JsonString
				// instance; NUMBER likewise comes with a JsonNumber.
				return ((JsonString) jsonValue).getString();
			case NUMBER:
				return ((JsonNumber) jsonValue).numberValue();
			case TRUE:
				return true;
			case FALSE:
				return false;
			case NULL:
			default:
				return null;
		}
	}

	/**
	 * Search extensions are passed through as raw JsonData, with no conversion.
	 */
	private void searchExtensions() {
		final Map<String, JsonData> ext = this.searchRequest.ext();
		if (!ext.isEmpty()) {
			this.nativeQueryBuilder.withSearchExtensions(ext);
		}
	}

	/**
	 * The request's post_filter is what goes to the builder as its filter.
	 */
	private void filter() {
		final co.elastic.clients.elasticsearch._types.query_dsl.Query filter = this.searchRequest.postFilter();
		if (filter != null) {
			this.nativeQueryBuilder.withFilter(filter);
		}
	}

	/**
	 * The collapse definition is passed on as the client object, unchanged.
	 */
	private void fieldCollapse() {
		final FieldCollapse fieldCollapse = this.searchRequest.collapse();
		if (fieldCollapse != null) {
			this.nativeQueryBuilder.withFieldCollapse(fieldCollapse);
		}
	}

	private void trackScores() {
		final Boolean trackScores = this.searchRequest.trackScores();
		if (trackScores != null) {
			this.nativeQueryBuilder.withTrackScores(trackScores);
		}
	}

	/**
	 * The client gives the minimum score as a Double, and the builder takes a float, so precision
	 * beyond float is lost.
	 */
	private void minScore() {
		final Double minScore = this.searchRequest.minScore();
		if (minScore != null) {
			this.nativeQueryBuilder.withMinScore(minScore.floatValue());
		}
	}

	private void preference() {
		final String preference = this.searchRequest.preference();
		if (preference != null) {
			this.nativeQueryBuilder.withPreference(preference);
		}
	}

	/**
	 * Only field names are kept, and any format given in the request is not carried over. The
	 * HashSet merges duplicate names and loses request order; null entries are skipped.
	 */
	private void fields() {
		final List<FieldAndFormat> fields = this.searchRequest.fields();
		if (!fields.isEmpty()) {
			final Collection<String> fieldsNames = new HashSet<>();
			for (final FieldAndFormat field : fields) {
				if (field != null) {
					fieldsNames.add(field.field());
				}
			}
			this.nativeQueryBuilder.withFields(fieldsNames);
		}
	}

	private void route() {
		final String routing = this.searchRequest.routing();
		if (routing != null) {
			this.nativeQueryBuilder.withRoute(routing);
		}
	}

	/**
	 * Entries with a null boost are dropped. If every entry is dropped, the builder is not called
	 * at all.
	 */
	private void indicesBoost() {
		final List<NamedValue<Double>> indicesBoostNamedValues = this.searchRequest.indicesBoost();
		if (!indicesBoostNamedValues.isEmpty()) {
			final List<IndexBoost> indicesBoostList = new ArrayList<>();
			for (final NamedValue<Double> indexEntry : indicesBoostNamedValues) {
				final Double boost = indexEntry.value();
				if (boost != null) {
					// The double boost is narrowed to a float for IndexBoost.
					final IndexBoost indexBoost = new IndexBoost(indexEntry.name(), boost.floatValue());
					indicesBoostList.add(indexBoost);
				}
			}
			if (!indicesBoostList.isEmpty()) {
				this.nativeQueryBuilder.withIndicesBoost(indicesBoostList);
			}
		}
	}

	private void storedFields() {
		final List<String> storedFields = this.searchRequest.storedFields();
		if (!storedFields.isEmpty()) {
			this.nativeQueryBuilder.withStoredFields(storedFields);
		}
	}

	/**
	 * Only the two client search types listed have a Spring counterpart. Any other value reaches
	 * the default branch and throws an IncompatibleClassChangeError.
	 */
	private void searchType() {
		final SearchType requestSearchType = this.searchRequest.searchType();
		if (requestSearchType != null) {
			final Query.SearchType querySearchType;

			switch (requestSearchType) {
				case QueryThenFetch:
					querySearchType = Query.SearchType.QUERY_THEN_FETCH;
					break;
				case DfsQueryThenFetch:
					querySearchType = Query.SearchType.DFS_QUERY_THEN_FETCH;
					break;
				default:
					throw new IncompatibleClassChangeError();
			}

			this.nativeQueryBuilder.withSearchType(querySearchType);
		}
	}

	/**
	 * track_total_hits is either a count or a boolean. A count such as 1000 becomes "track up to
	 * 1000", and true or false becomes an on or off flag.
	 */
	private void trackTotalHits() {
		final TrackHits trackTotalHits = this.searchRequest.trackTotalHits();
		if (trackTotalHits != null) {
			if (Kind.Count.equals(trackTotalHits._kind())) {
				this.nativeQueryBuilder.withTrackTotalHitsUpTo(trackTotalHits.count());
			} else {
				this.nativeQueryBuilder.withTrackTotalHits(trackTotalHits.enabled());
			}
		}
	}

	private void explain() {
		final Boolean explain = this.searchRequest.explain();
		if (explain != null) {
			this.nativeQueryBuilder.withExplain(explain);
		}
	}

	/**
	 * The FieldValue objects are copied as they are into a List of Object, because that is the
	 * element type the builder takes.
	 */
	private void searchAfter() {
		final List<FieldValue> searchAfterRequest = this.searchRequest.searchAfter();
		if (!searchAfterRequest.isEmpty()) {
			final List<Object> searchAfterQuery = new ArrayList<>();
			searchAfterQuery.addAll(searchAfterRequest);
			this.nativeQueryBuilder.withSearchAfter(searchAfterQuery);
		}
	}

	/**
	 * A missing request_cache flag leaves the builder default; an explicit false is passed on.
	 */
	private void requestCache() {
		final Boolean requestCache = this.searchRequest.requestCache();
		if (requestCache != null) {
			this.nativeQueryBuilder.withRequestCache(requestCache);
		}
	}

	/**
	 * Only the values of the runtime_mappings map are read, and the map keys are not used.
	 */
	private void runtimeFields() {
		final Map<String, RuntimeField> runtimeMappings = this.searchRequest.runtimeMappings();
		if (!runtimeMappings.isEmpty()) {
			final List<org.springframework.data.elasticsearch.core.query.RuntimeField> runtimeFields = new ArrayList<>();
			for (final RuntimeField requestRuntimeField : runtimeMappings.values()) {
				if (requestRuntimeField != null) {
					final RuntimeFieldType rawType = requestRuntimeField.type();
					final Script requestScript = requestRuntimeField.script();
					final String queryScript = requestScript == null ? null : requestScript.source();
					// Runtime fields with no script, or with a script that has only a stored id,
					// are left out. The builder is still called even when that leaves the list
					// empty.
					if (null != queryScript) {
						final org.springframework.data.elasticsearch.core.query.RuntimeField runtimeField = new org.springframework.data.elasticsearch.core.query.RuntimeField(
								requestRuntimeField.format(), rawType.jsonValue(), queryScript);
						runtimeFields.add(runtimeField);
					}
				}
			}
			this.nativeQueryBuilder.withRuntimeFields(runtimeFields);
		}
	}

	/**
	 * Missing flags count as false. The resulting option set is applied through expandWildcards,
	 * together with the wildcard states.
	 */
	private void indicesOptions() {
		// Each of the three flags is read as a primitive boolean, with a missing value reading as
		// false.
		final boolean allowNoIndices = allowNoIndices();
		final boolean ignoreUnavailable = ignoreUnavailable();
		final boolean ignoreThrottled = ignoreThrottled();

		EnumSet<Option> options = options(allowNoIndices, ignoreUnavailable, ignoreThrottled);

		expandWildcards(options);
	}

	private boolean allowNoIndices() {
		final Boolean allowNoIndicesObject = this.searchRequest.allowNoIndices();
		boolean allowNoIndices = false;
		if (allowNoIndicesObject != null) {
			allowNoIndices = allowNoIndicesObject.booleanValue();
		}
		return allowNoIndices;
	}

	private boolean ignoreUnavailable() {
		final Boolean ignoreUnavailableObject = this.searchRequest.ignoreUnavailable();
		boolean ignoreUnavailable = false;
		if (ignoreUnavailableObject != null) {
			ignoreUnavailable = ignoreUnavailableObject.booleanValue();
		}
		return ignoreUnavailable;
	}

	private boolean ignoreThrottled() {
		final Boolean ignoreThrottledObject = this.searchRequest.ignoreThrottled();
		boolean ignoreThrottled = false;
		if (ignoreThrottledObject != null) {
			ignoreThrottled = ignoreThrottledObject.booleanValue();
		}
		return ignoreThrottled;
	}

	/**
	 * The nested branches are the same as adding each true flag to an empty set. For example,
	 * true, false, true gives {ALLOW_NO_INDICES, IGNORE_THROTTLED}, and all false gives an empty
	 * set.
	 */
	private static EnumSet<Option> options(final boolean allowNoIndices, final boolean ignoreUnavailable,
			final boolean ignoreThrottled) {
		EnumSet<Option> options = EnumSet.noneOf(Option.class);
		if (allowNoIndices) {
			if (ignoreUnavailable) {
				if (ignoreThrottled) {
					options = EnumSet.of(Option.ALLOW_NO_INDICES, Option.IGNORE_UNAVAILABLE, Option.IGNORE_THROTTLED);
				} else {
					options = EnumSet.of(Option.ALLOW_NO_INDICES, Option.IGNORE_UNAVAILABLE);
				}
			} else {
				if (ignoreThrottled) {
					options = EnumSet.of(Option.ALLOW_NO_INDICES, Option.IGNORE_THROTTLED);
				} else {
					options = EnumSet.of(Option.ALLOW_NO_INDICES);
				}
			}
		} else {
			if (ignoreUnavailable) {
				if (ignoreThrottled) {
					options = EnumSet.of(Option.IGNORE_UNAVAILABLE, Option.IGNORE_THROTTLED);
				} else {
					options = EnumSet.of(Option.IGNORE_UNAVAILABLE);
				}
			} else {
				if (ignoreThrottled) {
					options = EnumSet.of(Option.IGNORE_THROTTLED);
				}
			}

		}
		return options;
	}

	/**
	 * Combines the flag set with the wildcard states taken from expand_wildcards and sets a single
	 * IndicesOptions on the builder.
	 */
	private void expandWildcards(final EnumSet<Option> options) {
		final List<ExpandWildcard> expandWildcards = this.searchRequest.expandWildcards();
		final EnumSet<WildcardStates> wildcardStates = EnumSet.noneOf(WildcardStates.class);
		if (!expandWildcards.isEmpty()) {
			// Every wildcard entry adds its state to one set. None or an unknown value adds no
			// state.
			for (final ExpandWildcard expandWildcard : expandWildcards) {
				switch (expandWildcard) {
					case All:
						wildcardStates.add(WildcardStates.ALL);
						break;
					case Open:
						wildcardStates.add(WildcardStates.OPEN);
						break;
					case Closed:
						wildcardStates.add(WildcardStates.CLOSED);
						break;
					case Hidden:
						wildcardStates.add(WildcardStates.HIDDEN);
						break;
					case None:
					default:
						// Do nothing
						break;
				}
			}
		}
		// One IndicesOptions is passed to the builder when there is a wildcard entry or a flag.
		if (!expandWildcards.isEmpty() || !options.isEmpty()) {
			// A request with only "none" in expand_wildcards still reaches this point, because the
			// list is non-empty. It then yields IndicesOptions with an empty set of states and
			// whatever flags were set.
			final IndicesOptions queryIndicesOptions = new IndicesOptions(options, wildcardStates);
			this.nativeQueryBuilder.withIndicesOptions(queryIndicesOptions);
		}
	}

	/**
	 * Of the top-level highlight settings, only the encoder is carried over. For each field, only
	 * fragment_offset and matched_fields are carried over, and null field entries are skipped.
	 */
	private void highlightQuery() {
		final Highlight requestHighlight = this.searchRequest.highlight();
		if (requestHighlight != null) {
			final HighlightParameters highlightParameters = encoder(requestHighlight);

			final Map<String, HighlightField> requestFields = requestHighlight.fields();
			final List<org.springframework.data.elasticsearch.core.query.highlight.HighlightField> highlightFields = new ArrayList<>();

			// With no highlight fields, a Highlight with an empty field list is still built and
			// set, as long as a highlight block is present.
			if (!requestFields.isEmpty()) {
				for (final Entry<String, HighlightField> highlightFieldEntry : requestFields.entrySet()) {
					final HighlightField requestHighlightField = highlightFieldEntry.getValue();
					if (requestHighlightField != null) {
						HighlightFieldParametersBuilder highlightFieldParametersBuilder = HighlightFieldParameters
								.builder();
						highlightFieldParametersBuilder = fragmentOffset(requestHighlightField,
								highlightFieldParametersBuilder);
						highlightFieldParametersBuilder = matchedFields(requestHighlightField,
								highlightFieldParametersBuilder);

						final HighlightFieldParameters highlightFieldParameters = highlightFieldParametersBuilder
								.build();
						final org.springframework.data.elasticsearch.core.query.highlight.HighlightField queryHighlightField = new org.springframework.data.elasticsearch.core.query.highlight.HighlightField(
								highlightFieldEntry.getKey(), highlightFieldParameters);
						highlightFields.add(queryHighlightField);
					}
				}
			}
			final org.springframework.data.elasticsearch.core.query.highlight.Highlight queryHighlight = new org.springframework.data.elasticsearch.core.query.highlight.Highlight(
					highlightParameters, highlightFields);
			final HighlightQuery highlightQuery = new HighlightQuery(queryHighlight, null);
			this.nativeQueryBuilder.withHighlightQuery(highlightQuery);
		}
	}

	/**
	 * The encoder is passed as its JSON wire value; with no encoder, parameters are built with
	 * nothing set.
	 */
	private static HighlightParameters encoder(final Highlight highlight) {

		final HighlighterEncoder rawEncoder = highlight.encoder();
		final HighlightParametersBuilder highlightParametersBuilder = HighlightParameters.builder();
		if (rawEncoder != null) {
			highlightParametersBuilder.withEncoder(rawEncoder.jsonValue());
		}

		return highlightParametersBuilder.build();
	}

	/**
	 * Sets fragment_offset on the builder it was given, only when the offset is present, and
	 * returns that same builder so the calls can be chained.
	 */
	private static HighlightFieldParametersBuilder fragmentOffset(final HighlightField highlightField,
			final HighlightFieldParametersBuilder highlightFieldParametersBuilder) {
		final Integer fragmentOffset = highlightField.fragmentOffset();
		if (fragmentOffset != null) {
			highlightFieldParametersBuilder.withFragmentOffset(fragmentOffset);
		}
		return highlightFieldParametersBuilder;
	}

	/**
	 * Matched fields are copied into a String array, in request order; an empty list leaves the
	 * builder unchanged.
	 */
	private static HighlightFieldParametersBuilder matchedFields(final HighlightField highlightField,
			final HighlightFieldParametersBuilder highlightFieldParametersBuilder) {
		final List<String> requestMatchedFields = highlightField.matchedFields();
		if (!requestMatchedFields.isEmpty()) {
			highlightFieldParametersBuilder.withMatchedFields(requestMatchedFields.toArray(String[]::new));
		}
		return highlightFieldParametersBuilder;
	}

	/**
	 * The timeout string, for example "30s", is converted by duration. An unknown suffix throws
	 * ElasticSearchException out of the constructor.
	 */
	private void timeout() throws ElasticSearchException {
		final String rawTimeout = this.searchRequest.timeout();
		if (rawTimeout != null) {
			final Duration parsedTimeout = duration(rawTimeout);
			this.nativeQueryBuilder.withTimeout(parsedTimeout);
		}
	}

	/**
	 * Suffixes are checked in a fixed order, and the first one that matches picks the unit. For
	 * example, "500ms" fails the "d", "h" and "m" checks, matches "ms" and gives 500 milliseconds,
	 * while "2m" gives 2 minutes.
	 */
	private static Duration duration(final String durationWithUnit) throws ElasticSearchException {

		Long value = null;
		Duration duration = null;

		if (durationWithUnit.endsWith(DAY)) {
			value = removeUnit(durationWithUnit, DAY);
			duration = Duration.ofDays(value);
		} else if (durationWithUnit.endsWith(HOUR)) {
			value = removeUnit(durationWithUnit, HOUR);
			duration = Duration.ofHours(value);
		} else if (durationWithUnit.endsWith(MINUTE)) {
			value = removeUnit(durationWithUnit, MINUTE);
			duration = Duration.ofMinutes(value);
		} else if (durationWithUnit.endsWith(MILLI_SECOND)) {
			value = removeUnit(durationWithUnit, MILLI_SECOND);
			duration = Duration.ofMillis(value);
		} else if (durationWithUnit.endsWith(MICRO_SECOND)) {
			value = removeUnit(durationWithUnit, MICRO_SECOND);
			// Duration has no microsecond factory, so microseconds are multiplied by 1000 and
			// stored as nanoseconds: "5micros" gives 5000 ns.
			duration = Duration.ofNanos(value * 1000L);
		} else if (durationWithUnit.endsWith(NANO_SECOND)) {
			value = removeUnit(durationWithUnit, NANO_SECOND);
			duration = Duration.ofNanos(value);
		} else if (durationWithUnit.endsWith(SECOND)) {
			value = removeUnit(durationWithUnit, SECOND);
			duration = Duration.ofSeconds(value.longValue());
		} else {
			// A string that ends in none of the known suffixes, a bare number included, is
			// reported with the inconsistent-unit message.
			throw new ElasticSearchException(Messages.getString(Messages.INCONSISTENT_UNIT));
		}
		return duration;
	}

	/**
	 * Takes the text before the first occurrence of the unit and parses it as a long. For example,
	 * "10micros" gives "10", which is 10. A fractional or non-numeric prefix such as "1.5s" makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private static long removeUnit(final String valueWithUnit, final String unit) {
		final String rawValue = valueWithUnit.substring(0, valueWithUnit.indexOf(unit));
		return Long.parseLong(rawValue);
	}

	/**
	 * The scroll Time is turned into its JSON string form and goes through duration, so the same
	 * suffix rules and failures apply.
	 */
	private void scrollTime() throws ElasticSearchException {
		final Time scrollTime = this.searchRequest.scroll();
		if (scrollTime != null) {
			final Duration parsedScroll = duration(scrollTime._toJsonString());
			this.nativeQueryBuilder.withScrollTime(parsedScroll);
		}
	}

	/**
	 * Each rescore entry becomes one RescorerQuery, in request order. Any ElasticSearchException
	 * from a nested parse ends the whole construction.
	 */
	private void rescorerQueries() throws ElasticSearchException {
		final List<Rescore> requestRescores = this.searchRequest.rescore();
		if (!requestRescores.isEmpty()) {
			final List<RescorerQuery> rescorerQueries = new ArrayList<>();
			for (final Rescore rescore : requestRescores) {
				final RescoreQuery rescoreQuery = rescore.query();
				final co.elastic.clients.elasticsearch._types.query_dsl.Query lowLevelQuery = rescoreQuery.query();
				// The query's string form starts with "Query: "; the JSON after it is wrapped in a
				// request body, which is what the nested QueryParser reads.
				final String rawQuery = "{\"query\":" + lowLevelQuery.toString().substring(7) + "}";

				// The nested parser runs every step on a body that holds only the query, so the
				// query it returns carries only that query part.
				final QueryParser parser = new QueryParser(rawQuery);
				final Query springQuery = parser.getQuery();

				RescorerQuery rescorerQuery = new RescorerQuery(springQuery);

				// Window size comes from the Rescore itself. The two weights and the score mode
				// come from its inner RescoreQuery.
				rescorerQuery = windowSize(rescore, rescorerQuery);
				rescorerQuery = queryWeight(rescoreQuery, rescorerQuery);
				rescorerQuery = rescoreQueryWeight(rescoreQuery, rescorerQuery);
				rescorerQuery = scoreMode(rescoreQuery, rescorerQuery);
				rescorerQueries.add(rescorerQuery);
			}
			this.nativeQueryBuilder.withRescorerQueries(rescorerQueries);
		}
	}

	/**
	 * Sets the window size on the given RescorerQuery, only when it is present, and returns the
	 * same object; the other helpers below work the same way.
	 */
	private static RescorerQuery windowSize(final Rescore rescore, final RescorerQuery rescorerQuery) {
		final Integer requestWindowSize = rescore.windowSize();
		if (requestWindowSize != null) {
			rescorerQuery.withWindowSize(requestWindowSize);
		}
		return rescorerQuery;
	}

	/**
	 * The weight is narrowed from double to float, which is the type RescorerQuery takes.
	 */
	private static RescorerQuery queryWeight(final RescoreQuery rescoreQuery, final RescorerQuery rescorerQuery) {
		final Double queryWeight = rescoreQuery.queryWeight();
		if (queryWeight != null) {
			rescorerQuery.withQueryWeight(queryWeight.floatValue());
		}
		return rescorerQuery;
	}

	private static RescorerQuery rescoreQueryWeight(final RescoreQuery rescoreQuery,
			final RescorerQuery rescorerQuery) {
		final Double rescoreQueryWeight = rescoreQuery.rescoreQueryWeight();
		if (rescoreQueryWeight != null) {
			rescorerQuery.withRescoreQueryWeight(rescoreQueryWeight.floatValue());
		}
		return rescorerQuery;
	}

	/**
	 * Unlike the other helpers, this one always sets a score mode. A missing mode, or one with no
	 * Spring counterpart, becomes Default.
	 */
	private static RescorerQuery scoreMode(final RescoreQuery rescoreQuery, final RescorerQuery rescorerQuery) {
		final ScoreMode requestScoreMode = rescoreQuery.scoreMode();
		RescorerQuery.ScoreMode queryScoreMode = RescorerQuery.ScoreMode.Default;
		if (requestScoreMode != null) {
			switch (requestScoreMode) {
				case Avg:
					queryScoreMode = RescorerQuery.ScoreMode.Avg;
					break;
				case Max:
					queryScoreMode = RescorerQuery.ScoreMode.Max;
					break;
				case Min:
					queryScoreMode = RescorerQuery.ScoreMode.Min;
					break;
				case Multiply:
					queryScoreMode = RescorerQuery.ScoreMode.Multiply;
					break;
				case Total:
					queryScoreMode = RescorerQuery.ScoreMode.Total;
					break;
				default:
					// Do nothing
					break;
			}

		}
		rescorerQuery.withScoreMode(queryScoreMode);
		return rescorerQuery;
	}

}
