/*
 * Serves a precomputed JSON byte array as a result-store payload: getInfo returns the optional
 * store information given at construction, isLZ4 always answers true, and write copies the bytes
 * to the stream as given.
 */
package rallemex.iccube.olap.eval.rest;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class RestResultStoreSerializer extends OlapResultStoreSerializer {
	@Nullable
	private final OlapResultStoreInformation info;
	private final byte[] json;

	public RestResultStoreSerializer(@Nullable OlapResultStoreInformation info, byte[] json) {
		this.info = info;
		this.json = json;
	}

	@Override
	@Nullable
	public OlapResultStoreInformation getInfo() {
		return info;
	}

	@Override
	public boolean isLZ4() {
		return true;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(json);
	}
}
