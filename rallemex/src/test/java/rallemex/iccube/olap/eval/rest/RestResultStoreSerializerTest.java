/*
 * Checks that the REST result-store serializer writes out exactly the bytes it was given, returns
 * the very information object passed in and reports LZ4 as true.
 */
package rallemex.iccube.olap.eval.rest;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestResultStoreSerializerTest {

    @Test
    void writesTheStoredBytesAndReportsInfoAndLz4() throws IOException {
        var info = new OlapResultStoreInformation();
        byte[] json = {'{', '}'};
        var serializer = new RestResultStoreSerializer(info, json);
        var out = new ByteArrayOutputStream();
        // The output must be byte for byte the array passed to the constructor.
        serializer.write(out);
        assertArrayEquals(json, out.toByteArray());
        assertSame(info, serializer.getInfo());
        assertTrue(serializer.isLZ4());
    }
}
