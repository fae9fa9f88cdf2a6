/*
 * Feeds the patch downloader one made-up patch file whose numeric fields, URL name and byte
 * content all come from the current time in milliseconds, so downloading can be exercised without
 * a real patch.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;

import java.util.Arrays;

public class FakeDownloadCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final long now = System.currentTimeMillis();
        final CPCVersionResponseMessage2.PatchFile patchFile = new CPCVersionResponseMessage2.PatchFile(now, "http://fake.download.example/" + now + ".jar", String.valueOf(now).getBytes(), now, false);
        app.downloadPatches(Arrays.asList(new CPCVersionResponseMessage2.PatchFile[] { patchFile }));
    }
}
