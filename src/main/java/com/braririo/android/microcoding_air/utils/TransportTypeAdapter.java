package com.braririo.android.microcoding_air.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.braririo.lib.net.NetworkType;

import java.io.IOException;

/**
 * Stored as a numeric index under "transport", so NetworkType.toIndex and fromIndex must keep
 * mapping each type to the same number.
 */
public class TransportTypeAdapter extends TypeAdapter<NetworkType> {
    @Override
    public void write(JsonWriter out, NetworkType value) throws IOException {
        out.d();
        out.a("transport").a(NetworkType.toIndex(value));
        out.e();
    }

    @Override
    public NetworkType read(JsonReader in) throws IOException {
        in.c();
        in.g();
        int mode = in.m();
        in.d();

        return NetworkType.fromIndex(mode);
    }

}
