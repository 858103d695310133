/*
 * Serializes a request object to a UTF-8 JSON request body, using the Gson adapter chosen by the
 * factory.
 */
package com.valmelor.globalsdk.proguard.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

public class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Gson gson;
    public final TypeAdapter<T> typeAdapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        Buffer buffer = new Buffer();
        // The writer encodes characters into the in-memory okio buffer, and nothing is sent over
        // the network here.
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        typeAdapter.write(jsonWriter, value);
        // Closing flushes the OutputStreamWriter's pending characters into the buffer; reading the
        // ByteString before this would give a truncated or empty body.
        jsonWriter.close();
        return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
    }
}
