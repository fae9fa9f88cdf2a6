/*
 * Builds a patch tree in a temporary folder with a 1000.jar under both win and win64, then checks
 * that a win client on amd64 is offered only the win64 jar, as one entry under the base URL.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.common.filetransfer.FileTransferService;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchListBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void windows64ClientGetsThe64BitPatchOfTheSameVersion() throws Exception {
        File base = tmp.getRoot();
        new File(base, "win/upgrade").mkdirs();
        new File(base, "win64/upgrade").mkdirs();
        new File(base, "win/upgrade/1000.jar").createNewFile();
        new File(base, "win64/upgrade/1000.jar").createNewFile();
        // The file transfer service is initialised before the builder is made and its init runs.
        FileTransferService.init();
        PatchListBuilder builder = new PatchListBuilder(base, "http://127.0.0.1/installs", false);
        builder.init();

        // The 0 and the running CPVersion bound which patches count; the win copy of 1000.jar must
        // not appear as a second entry.
        List<PatchFile> patches = builder.getPatchFiles("win", "amd64", 0, CPVersion.getVersion());
        assertEquals(1, patches.size());
        // The URL joins the base URL given to the builder with the jar's path below the base
        // folder.
        assertEquals("http://127.0.0.1/installs/win64/upgrade/1000.jar", patches.get(0).getUrl());
    }
}
