/*
 * Tests CdIoUtils on files written into a JUnit temporary directory. getInputStream is shown to
 * drop a UTF-8 byte order mark and, for a zip, to read only the first entry. getFileReader joins
 * several files into one CdLineReader; with true it skips the first line of each file after the
 * first, with false it keeps every line.
 */
package rallemex.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CdIoUtilsTest {

    @TempDir
    Path dir;

    private File write(String name, String text) throws IOException {
        // Files.writeString writes UTF-8 and replaces any earlier file of that name.
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void opensTextWithoutItsBomOrTheFirstZipEntry() throws IOException {
        final File text = dir.resolve("bom.txt").toFile();
        try (FileOutputStream out = new FileOutputStream(text)) {
            // These three bytes are the UTF-8 byte order mark, which must not appear in the first
            // line read.
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            // The accented letter is two bytes in UTF-8 and reads back intact only when decoded
            // with that charset.
            out.write("héllo\nworld".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("héllo", "world"), CdIoUtils.readAllLines(CdIoUtils.getInputStream(text, "UTF-8")));

        final File zip = dir.resolve("data.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.csv"));
            out.write("x\ny".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("b.csv"));
            out.write("z".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("x", "y"), CdIoUtils.readAllLines(CdIoUtils.getInputStream(zip, "UTF-8")));
    }

    @Test
    void readsFilesInOrderKeepingOnlyTheFirstHeader() throws IOException {
        // f2 holds nothing but its header, so with headers skipped it contributes no line.
        final List<File> files = List.of(write("f1.csv", "h\n1\n2\n"), write("f2.csv", "h\n"), write("f3.csv", "h\n3"));
        final List<String> names = new ArrayList<>();
        try (CdLineReader reader = CdIoUtils.getFileReader(files, "UTF-8", true)) {
            reader.forEachFileName(names::add);
            assertEquals(List.of("h", "1", "2", "3"), readAll(reader));
            // Once the lines run out, the current file name stays at the last file.
            assertEquals("f3.csv", reader.getCurrentFileName());
            // closing quietly starts the sequence again
            reader.closeQuietly();
            assertEquals("h", reader.readLine());
        }
        assertEquals(List.of("f1.csv", "f2.csv", "f3.csv"), names);
        try (CdLineReader reader = CdIoUtils.getFileReader(files, "UTF-8", false)) {
            assertEquals(List.of("h", "1", "2", "h", "h", "3"), readAll(reader));
        }
    }

    private static List<String> readAll(CdLineReader reader) throws IOException {
        final List<String> lines = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        return lines;
    }
}
