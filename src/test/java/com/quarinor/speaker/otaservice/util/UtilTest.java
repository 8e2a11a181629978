/*
 * Checks three helpers from the shown assertions: build-number comparison in SystemUtil, MD5
 * checks on a temp file, and the cleanup filter with folderCleanUp on a temp folder.
 */
package com.quarinor.speaker.otaservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarinor.speaker.otaservice.upgrade.SysOTAGlobal;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Version, MD5 and cleanup rules that J7 rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void versionIsNewOnlyForAHigherBuildNumber() {
        assertTrue(SystemUtil.isVersionNew("1.0.0.0120", "1.0.0.0100"));
        // Only the last four-digit field is compared: build 0120 beats 0119 even though 1.0.3 is
        // below 9.9.9.
        assertTrue(SystemUtil.isVersionNew("1.0.3.0120", "9.9.9.0119"));
        assertFalse(SystemUtil.isVersionNew("1.0.0.0100", "1.0.0.0100"));
        assertFalse(SystemUtil.isVersionNew("1.0.0.0090", "1.0.0.0100"));
        // A three-digit build, too few fields, null or an empty string gives false rather than an
        // exception.
        assertFalse(SystemUtil.isVersionNew("2.0.0.120", "v2"));
        assertFalse(SystemUtil.isVersionNew("1.0.0.0120", "1.0"));
        assertFalse(SystemUtil.isVersionNew(null, "1.0.0.0100"));
        assertFalse(SystemUtil.isVersionNew("1.0.0.0120", ""));
    }

    @Test
    public void md5CheckMatchesTheFileContent() throws Exception {
        File f = File.createTempFile("firmware", ".zip");
        Files.write(f.toPath(), "firmware".getBytes());
        assertEquals(32, Otamd5check.createMd5(f.getPath()).length());
        assertTrue(Otamd5check.checkMd5(MD5Util.getMD5ByInputStream(Files.newInputStream(f.toPath())), f.getPath()));
        assertFalse(Otamd5check.checkMd5("00000000000000000000000000000000", f.getPath()));
        f.delete();
        // Once the file is deleted, even an empty expected sum gives false.
        assertFalse(Otamd5check.checkMd5("", f.getPath()));
    }

    @Test
    public void cleanupKeepsTheIgnoredFilesAndFolders() throws Exception {
        // The filter refuses the listed names and anything inside the unidata folder, while an
        // ordinary update_debug.zip is accepted for removal.
        FileUtil.CleanupFilter filter = new FileUtil.CleanupFilter(SysOTAGlobal.CLEANUP_IGNORE_LIST);
        File sdcard = new File("/sdcard");
        assertFalse(filter.accept(sdcard, "otaprop.txt"));
        assertFalse(filter.accept(sdcard, "update_normal.zip.tmp"));
        assertFalse(filter.accept(new File("/sdcard/unidata"), "model.bin"));
        assertTrue(filter.accept(sdcard, "update_debug.zip"));

        File dir = Files.createTempDirectory("package").toFile();
        File kept = new File(dir, "otaprop.txt");
        File old = new File(dir, "update_debug.zip");
        assertTrue(kept.createNewFile() && old.createNewFile());
        // The folder cleaned is the parent of the given path; that file need not exist, and the
        // extra array names files to keep.
        assertTrue(FileUtil.folderCleanUp(new File(dir, "update_normal.zip").getPath(), new String[] {kept.getPath()}));
        assertTrue(kept.exists());
        assertFalse(old.exists());
    }
}
