/*
 * A Gson adapter that stores a NetworkType as a one-field object whose value is the type's integer
 * index. NetworkType.toIndex and fromIndex handle the conversion in each direction.
 */
package com.braririo.android.microcoding_air.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.braririo.lib.net.NetworkType;

import java.io.IOException;

public class TransportTypeAdapter extends TypeAdapter<NetworkType> {
    @Override
    public void write(JsonWriter out, NetworkType value) throws IOException {
        out.beginObject();
        out.name("transport").value(NetworkType.toIndex(value));
        out.endObject();
    }

    @Override
    public NetworkType read(JsonReader in) throws IOException {
        in.beginObject();
        // The field name is read but not checked, and any extra field makes endObject throw.
        in.nextName();
        int mode = in.nextInt();
        in.endObject();

        return NetworkType.fromIndex(mode);
    }

}
