package com.renrilin.bandwidth;

import static com.renrilin.bandwidth.DeviceRateLimitConfigurationException.Error.INVALID_JSON;
import static com.renrilin.bandwidth.DeviceRateLimitConfigurationException.Error.VERSION_INVALID;
import static com.renrilin.bandwidth.DeviceRateLimitConfigurationException.Error.VERSION_MISSING;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Converts {@link NetworkUtilizationSites} to and from JSON.
 */
public final class NetworkUtilizationSitesJSONAdapter {

	/**
	 * Converts a JSON string to a {@link NetworkUtilizationSites} object.
	 *
	 * @param json JSON string, not null
	 * @return
	 * 		deserialized {@link NetworkUtilizationSites}
	 * @throws DeviceRateLimitConfigurationException
	 * 		with proper error code is thrown when: <br>
	 *        - the json is invalid <br>
	 *        - the version is missing or invalid
	 */
	public static NetworkUtilizationSites fromJson(final String json) {
		// Null fails fast with IllegalArgumentException, not a
		// DeviceRateLimitConfigurationException.
		Preconditions.checkArgument(json != null);

		final JsonParser parser = new JsonParser();

		JsonObject element;

		try {
			// The cast rejects well-formed JSON whose root is not an object, such as "[1]" or "5".
			// That ClassCastException is reported as INVALID_JSON, like a syntax error.
			element = (JsonObject) parser.parse(json);
		} catch (JsonParseException | ClassCastException e) {
			throw new DeviceRateLimitConfigurationException(INVALID_JSON,
				String.format("Given JSON string is invalid: %s", e.getMessage()));
		}

		// Get the version from the element.
		final JsonElement versionObj = element.get("version");

		// Ensure it's there, and that it's a primitive
		if ((versionObj == null) || (versionObj.getClass() != JsonPrimitive.class)) {
			throw new DeviceRateLimitConfigurationException(VERSION_MISSING,
				"Given Json string does not contain a version value");
		}

		Double version;

		try {
			// A quoted number such as "1.5" is parsed too. Non-numeric text becomes
			// VERSION_INVALID.
			version = versionObj.getAsDouble();
		} catch (ClassCastException | NumberFormatException e) {
			throw new DeviceRateLimitConfigurationException(VERSION_INVALID,
				String.format("Given Json string has an illegal version value: %s", e.getMessage()));
		}

		// The document's own version drives Gson's @Since/@Until filtering, so fields outside that
		// version are ignored while reading.
		final Gson gson = gsonForVersion(version);

		NetworkUtilizationSites object;

		try {
			// The string is parsed a second time here; the tree above was used only to read the
			// version.
			object =
				(NetworkUtilizationSites) gson.fromJson(json, NetworkUtilizationSites.class);
		} catch (JsonIOException | JsonSyntaxException e) {
			throw new DeviceRateLimitConfigurationException(INVALID_JSON, String.format(
				"Failed to convert the given Json string to a NetworkUtilizationSites object: %s",
				e.getMessage()));
		}

		// Parsing proves only the structure; validate applies the remaining rules before the
		// object is returned.
		object.validate();

		return object;
	}

	/**
	 * Converts the given {@link NetworkUtilizationSites} to a JSON string.
	 *
	 * @param sites The object to convert.
	 * @return
	 * 		The string representation of the given object.
	 */
	public static String toJson(final NetworkUtilizationSites sites) {
		if (sites == null) {
			throw new IllegalArgumentException("sites is null");
		}

		// Output includes only the fields visible at the object's own version, the same filter
		// fromJson uses.
		final Gson gson = gsonForVersion(sites.getVersion());

		return gson.toJson(sites);
	}

	private static Gson gsonForVersion(final double version) {

		return new GsonBuilder()
			.setVersion(version)
			.registerTypeAdapter(Boolean.class, new StrictBooleanTypeAdapter())
			.create();
	}

	/**
	 * Unlike Gson's default, this accepts only a real JSON boolean. A quoted "true" or a number
	 * fails in nextBoolean, and fromJson reports it as INVALID_JSON. Only Boolean-typed fields use
	 * it; primitive boolean fields keep Gson's default handling.
	 */
	private static class StrictBooleanTypeAdapter extends TypeAdapter<Object> {
		@Override
		public Object read(final JsonReader reader) throws IOException {
			final JsonToken next = reader.peek();
			// An explicit JSON null maps to a null Boolean rather than failing.
			if (next == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}
			return reader.nextBoolean();
		}

		@Override
		public void write(final JsonWriter writer, final Object value) throws IOException {
			if (value == null) {
				writer.nullValue();
				return;
			}
			writer.value((Boolean) value);
		}
	}
}
