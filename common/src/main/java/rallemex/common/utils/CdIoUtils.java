/*
 * Opens text files that may be zipped or start with a byte-order mark, and chains a list of them
 * into one line reader. getInputStream first tries the file as a zip; if no entry is found it
 * reopens the file plainly and strips a leading BOM when the encoding names one. getBufferedReader
 * decodes that stream, and the reader from getFileReader walks the files in order, opening each
 * lazily and skipping the header line of every file after the first when asked.
 */
package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CdIoUtils {

    /**
     * Keys are the charset names that ByteOrderMark reports, such as "UTF-8"; the lookup is exact,
     * so any other spelling gets no BOM stripping.
     */
    private static final HashMap<String, ByteOrderMark> bomMap = new HashMap<>();

    static {
        bomMap.put(ByteOrderMark.UTF_8.getCharsetName(), ByteOrderMark.UTF_8);
        bomMap.put(ByteOrderMark.UTF_16BE.getCharsetName(), ByteOrderMark.UTF_16BE);
        bomMap.put(ByteOrderMark.UTF_16LE.getCharsetName(), ByteOrderMark.UTF_16LE);
        bomMap.put(ByteOrderMark.UTF_32BE.getCharsetName(), ByteOrderMark.UTF_32BE);
        bomMap.put(ByteOrderMark.UTF_32LE.getCharsetName(), ByteOrderMark.UTF_32LE);
    }

    public static InputStream createInputStreamBOM(File file, String encoding) throws IOException {
        ByteOrderMark bom = bomMap.get(encoding);
        // setInclude(false) removes the mark from the stream; for encodings outside the map the
        // raw file stream is returned and any BOM bytes reach the decoder.
        return bom != null
                ? BOMInputStream.builder().setInputStream(new FileInputStream(file)).setByteOrderMarks(bom).setInclude(false).get()
                : new FileInputStream(file);
    }

    public static InputStream getInputStream(File file, String encoding) throws IOException {
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(file));
        // A null entry means the file is not read as a zip, so it is closed and reopened as a
        // plain file; otherwise the stream is left at the first entry's data and only that entry
        // is read.
        if (inputStream.getNextEntry() == null) {
            inputStream.close();
            return createInputStreamBOM(file, encoding);
        }
        return inputStream;
    }

    public static CdLineReader getFileReader(List<File> jfiles, String encoding, boolean hasHeader) {
        return new CdLineReader() {

            // Null between files; pos is the index of the next file to open and currentFileName
            // names the last one opened.
            private BufferedReader currentStream;
            private int pos = 0;
            private String currentFileName = "";

            @Override
            public String getCurrentFileName() {
                return currentFileName;
            }

            @Override
            public void forEachFileName(Consumer<String> action) {
                jfiles.forEach(file -> action.accept(file.getName()));
            }

            @Nullable
            @Override
            public String readLine() throws IOException {
                if (currentStream == null) {
                    if (pos >= jfiles.size()) {
                        return null;
                    }
                    File file = jfiles.get(pos++);
                    currentFileName = file.getName();
                    currentStream = CdIoUtils.getBufferedReader(file, encoding);
                    // pos has already been incremented, so pos > 1 means a file after the first;
                    // dropping its header leaves only the first file's header in the merged
                    // output.
                    if (hasHeader && pos > 1) {
                        currentStream.readLine();
                    }
                }
                String line = currentStream.readLine();
                // At end of file the reader closes it and recurses into the next one, returning
                // null only when the list is exhausted; each empty file adds one level of
                // recursion.
                if (line == null) {
                    currentStream.close();
                    currentStream = null;
                    return readLine();
                }
                return line;
            }

            @Override
            public void closeQuietly() {
                IOUtils.closeQuietly(currentStream);
                // Resetting pos makes a later readLine start again from the first file.
                pos = 0;
                currentStream = null;
            }

            @Override
            public void close() throws IOException {
                if (currentStream != null) {
                    currentStream.close();
                }
                pos = 0;
                currentStream = null;
            }

        };
    }

    @NotNull
    public static BufferedReader getBufferedReader(File file, String encoding) throws IOException {
        // An unsupported encoding name makes InputStreamReader throw UnsupportedEncodingException,
        // an IOException.
        return new BufferedReader(new InputStreamReader(getInputStream(file, encoding), encoding));
    }

    public static List<String> readAllLines(InputStream in) throws IOException {
        try {
            // Always decodes as UTF-8, and the finally block closes the stream even when reading
            // fails.
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void closeQuietly(Reader reader) {
        IOUtils.closeQuietly(reader);
    }
}
