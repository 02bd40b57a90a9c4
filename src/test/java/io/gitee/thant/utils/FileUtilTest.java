/*
 * Tests FileUtil: MIME type from leading bytes, queued asynchronous writes, folder paths from ids,
 * watching a folder for matching file changes, and recursive file listing in the calling thread or
 * a new one.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @TempDir
    Path dir;

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, until done holds; it never fails by
     * itself, so the asserts after it do the checking.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Null on any read failure, so a file not yet written just leaves an await predicate false.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void tellsTypeFromFirstBytesAndEmbedsIt() {
        assertEquals("image/jpeg", FileUtil.getMimeType(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }));
        assertEquals("image/gif", FileUtil.getMimeType("GIF89a".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("image/webp", FileUtil.getMimeType("RIFF\0\0\0\0WEBP".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("audio/mpeg", FileUtil.getMimeType("ID3x".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("*/*", FileUtil.getMimeType("text".getBytes(StandardCharsets.US_ASCII)));
        // The data URI carries the sniffed type and the Base64 of all the bytes.
        assertEquals("data:image/png;base64,iVBORw==", FileUtil.wrapHTMLBase64(new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47 }));
    }

    @Test
    void writesAsynchronouslyAppendingOrOverwriting() throws Exception {
        File appended = dir.resolve("a.txt").toFile();
        // Writes to one file land in call order, so the two appends give "onetwo".
        FileUtil.ansyncWriteStringToFile(appended, "one", "UTF-8", true);
        FileUtil.ansyncWriteStringToFile(appended, "two".getBytes(StandardCharsets.UTF_8), true);
        File replaced = dir.resolve("b.txt").toFile();
        Files.write(replaced.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        FileUtil.ansyncWriteStringToFile(replaced, "x", "UTF-8", true);
        // Append false replaces the file, dropping both "old" and "x".
        FileUtil.ansyncWriteStringToFile(replaced, "new", "UTF-8", false);
        File big = dir.resolve("c.txt").toFile();
        // A 200 KiB array checks that a large write arrives whole.
        FileUtil.ansyncWriteStringToFile(big, new byte[200 * 1024], false);
        // The writes return before finishing, so the test waits for all three files.
        await(() -> "onetwo".equals(read(appended)) && "new".equals(read(replaced)) && big.length() == 200 * 1024);
        assertEquals("onetwo", read(appended));
        assertEquals("new", read(replaced));
        assertEquals(200 * 1024, big.length());
    }

    @Test
    void hashesIdsIntoFoldersAndJoinsPaths() {
        char s = File.separatorChar;
        // A 32-character id yields five folder levels, while "abcde" splits into two-character
        // folders with the rest last.
        assertEquals("67" + s + "ab" + s + "ef" + s + "23" + s + "ef", FileUtil.hashOfID("0123456789abcdef0123456789abcdef"));
        assertEquals("ab" + s + "cd" + s + "e", FileUtil.hashOfID("abcde"));
        // A fresh UUID path is 14 characters, separators included.
        assertEquals(14, FileUtil.hashOfUUID().length());
        assertEquals("a" + s + "b", FileUtil.buildPath("a", "b"));
    }

    @Test
    void watchesAFolderAndRecordsItsChanges() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // The pattern picks .log files; the test writes App.LOG but queries app.log, so it expects
        // the match and the recorded path to ignore case.
        FileUtil.watchPath(dir.toString(), "\\.log$", FileUtil.watchLogger((path, type) -> seen.add(type)));
        Files.write(dir.resolve("skip.txt"), new byte[1]);
        Files.write(dir.resolve("App.LOG"), new byte[1]);
        String log = dir.resolve("app.log").toString();
        await(() -> FileUtil.queryFileChange(log, "ENTRY_CREATE", false));
        assertTrue(seen.contains("ENTRY_CREATE"));
        assertTrue(FileUtil.getFileChangeIterator().hasNext());
        // skip.txt fails the pattern, so no change is recorded for it.
        assertFalse(FileUtil.queryFileChange(dir.resolve("skip.txt").toString(), null, false));
        // Passing true removes the record, so the next query finds nothing even with no type
        // given.
        assertTrue(FileUtil.queryFileChange(log, "ENTRY_CREATE", true));
        assertFalse(FileUtil.queryFileChange(log, null, false));
    }

    @Test
    void walksAFolderTreeHereOrInAnotherThread() throws Exception {
        Files.createDirectories(dir.resolve("sub/deep"));
        Files.write(dir.resolve("top.txt"), new byte[1]);
        Files.write(dir.resolve("sub/deep/d.txt"), new byte[1]);
        List<String> names = new ArrayList<String>();
        // A null filter walks the whole tree and passes only files to the callback, not folders.
        FileUtil.fileList(dir.toFile(), null, f -> names.add(f.getName()), false);
        Collections.sort(names);
        assertEquals(Arrays.asList("d.txt", "top.txt"), names);

        List<String> found = Collections.synchronizedList(new ArrayList<String>());
        // The filter must accept folders for the walk to descend; "sub" and "deep" pass it yet are
        // not reported, only d.txt, and priority 0 gives a thread at Thread.MIN_PRIORITY.
        Thread thd = FileUtil.ansyncFileList(dir.toFile(), f -> f.isDirectory() || f.getName().startsWith("d"),
            f -> found.add(f.getName()), 0);
        // The walk runs on the returned thread, so join before checking the results.
        thd.join();
        assertEquals(Arrays.asList("d.txt"), found);
        assertEquals(Thread.MIN_PRIORITY, thd.getPriority());
    }
}
